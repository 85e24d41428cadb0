/*
 * Shows a fill-in-the-blank question and grades it. The constructor binds the question text into
 * an editable FillTextView and hides the answer view. refresh() reads the question aloud and, when
 * the session is in exam mode with the answer shown, queues the answers after it. isAnswerable()
 * compares each filled blank with the option at the same index, writes a colored HTML answer list
 * into the answer view and returns whether all blanks matched. The session may be null; every use
 * of it checks for null first.
 */
package com.garvavia.edu.lltexam.ui.view

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.ui.widget.FillTextView
import com.garvavia.edu.lltexam.utils.Logger
import app.data.ExamEngine
import app.data.ExamSettings2

class FillBlanksExamView(session: ExamViewModel?, position: Int, mExamRoot: View) :
    BaseExamView(session, position, mExamRoot) {

    private lateinit var fillTextView: FillTextView
    private lateinit var answerTextView: TextView

    init {
        bindView(mExamRoot)
    }

    override fun bindView(rootView: View) {
        super.bindView(rootView)

        answerTextView = getRootView().findViewById(R.id.tv_answer)
        // Stays hidden until isAnswerable() fills and reveals it.
        answerTextView.visibility = View.GONE
        fillTextView = getRootView().findViewById(R.id.topic)
        val topic = ExamEngine.getInstance().getContent(getIndex())
        fillTextView.text = topic

        fillTextView.setUnderlineColor(0x444444)
        fillTextView.setEditable(true)
        fillTextView.invalidate()
    }

    override fun showImage() {
        val topicView = getRootView().findViewById<FillTextView>(R.id.topic)
        val topic = ExamEngine.getInstance().getContent(getIndex())
        // A null or empty question shows a message instead of blank text.
        if (topic == null || topic.isEmpty()) {
            showMessage(ExamApplication.getInstance()
                .getString(R.string.no_more_topic_available))
        } else {
            topicView?.text = topic
            topicView?.textSize = fontSize.toFloat()
        }
    }

    override fun refresh() {
        val app = ExamApplication.getInstance()
        app.stopSpeaking()

        Logger.logError(TAG, "speakExam")
        val buffer = StringBuilder()
        val text = ExamEngine.getInstance().getContent(getIndex())
        // The <fill> markers are removed so the blank placeholders are not spoken.
        buffer.append(text.orEmpty().replace("<fill>", ""))
        // With auto-speak off, the question is spoken only in exam mode with the answer visible.
        // With auto-speak on, it is always spoken.
        if (!ExamSettings2.getInstance().isAutoSpeak) {
            val examView = getSession()
            if (examView != null && examView.isExamMode() && examView.isAnswerVisible()) {
                app.speak(buffer.toString(), TextToSpeech.QUEUE_FLUSH)
            }
        } else {
            app.speak(buffer.toString(), TextToSpeech.QUEUE_FLUSH)
        }

        val examViewAgain = getSession()
        // QUEUE_ADD places the answer readout after the question flushed above. Each option's text
        // is followed by "。".
        if (examViewAgain != null && examViewAgain.isExamMode() && examViewAgain.isAnswerVisible()) {
            buffer.setLength(0)
            buffer.append("答案是")
            val cntAnswers = ExamEngine.getInstance().getOptionCount(getIndex())
            for (i in 0 until cntAnswers) {
                buffer.append(ExamEngine.getInstance().getOptionText(getIndex(), i))
                buffer.append("。")
            }
            app.speak(buffer.toString(), TextToSpeech.QUEUE_ADD)
        }
    }

    override fun isAnswerable(): Boolean {
        if (ExamSettings2.getInstance().isAutoSpeak) {
            // auto speak
            ExamApplication.getInstance().speak(text, getStatus())
        }
        var errWrite = false
        // 一题多答，答案 1, 2 ... n
        val filledItems = fillTextView.fillTexts
        val cntAnswers = ExamEngine.getInstance().getOptionCount(getIndex())
        val sb = StringBuilder()
        sb.append("答案:<br/>")
        for (i in 0..<cntAnswers) {
            val correctAnswer = ExamEngine.getInstance().getOptionText(getIndex(), i)
            // A blank the user never reached counts as wrong. For example, with 3 options and 2
            // filled blanks, item 3 is shown as "3. ✘" followed by the correct answer.
            if (i < filledItems.size) {
                // Both sides go through stripNonAlphanumeric before the equality check. A match
                // appends a green line and skips the error branch.
                val filLItem = stripNonAlphanumeric(filledItems[i])
                val ansItem = stripNonAlphanumeric(correctAnswer)
                if (filLItem == ansItem) {
                    sb.append("<font color= 'green'>")
                            .append((i + 1).toString()).append(". ")
                            .append(correctAnswer).append("✔").append("</font>").append("<br/>")
                    continue
                }
            }
            // Reaching this line means the blank is missing or does not match.
            errWrite = true
            if (i < filledItems.size) {
                sb.append("<font color= '#bf360c'>")
                        .append((i + 1).toString()).append(".").append(filledItems[i])
                        .append("✘").append(" ")
                        .append("</font>")
                        .append("<font color= '#4caf50'>")
                        .append(correctAnswer).append("✔")
                        .append("</font><br/>")
            } else {
                sb.append("<font color= '#bf360c'>")
                        .append((i + 1).toString()).append(". ").append("✘").append(" ")
                        .append("</font>")
                        .append("<font color= 'green'>")
                        .append(correctAnswer).append("✔")
                        .append("</font><br/>")
            }
        }

        answerTextView.text = HtmlCompat.fromHtml(
            sb.toString(),
            HtmlCompat.FROM_HTML_MODE_LEGACY)

        answerTextView.visibility = View.VISIBLE
        answerTextView.textSize = fontSize.toFloat()
        // The result is true only when every option matched. Filled blanks beyond the option count
        // are ignored. With zero options, only the header is shown and the result is true.
        return !errWrite
    }

    companion object {
        private const val TAG = "FillBlanksExamView"
    }
}
