/*
 * Shows a free-text question and checks the typed reply against the stored answer. Construction
 * calls bindView, which clears the input and hides the answer text and image. isAnswerable then
 * reveals the answer taken from option 0 of the current question and shows the question image if
 * one exists. It compares the reply with that same option text after passing both through
 * stripNonAlphanumeric. refresh reads the question aloud and, in exam mode with answers visible,
 * the answer after it.
 */
package com.garvavia.edu.lltexam.ui.view

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.utils.Logger
import app.data.ExamEngine
import app.data.ExamSettings2

/**
 * 问答题
 */
class QandAExamView(viewModel: ExamViewModel?, index: Int, mExamRoot: View) :
    BaseExamView(viewModel, index, mExamRoot) {
    private lateinit var answerTextView: TextView
    private lateinit var topicTextView: TextView
    /**
     * Looked up lazily; both delegates are declared before init, so they exist when bindView runs
     * from the constructor.
     */
    private val answerImage: ImageView by lazy { mExamRoot.findViewById(R.id.iv_answer) }
    private val answerEditText: EditText by lazy { mExamRoot.findViewById(R.id.et_answer) }

    init {
        bindView(mExamRoot)
    }

    /**
     * Besides returning the comparison result, each call reveals the answer text and, when
     * present, the image.
     */
    override fun isAnswerable(): Boolean {
        val settings = ExamSettings2.getInstance()
        if (settings.isAutoSpeak) {
            ExamApplication.getInstance().speak(text, getStatus())
        }
        val answer = answerEditText.text.toString()
        val sb = StringBuilder()
        sb.append("答案:<br/>")
            .append(ExamEngine.getInstance().getOptionText(getIndex(), 0))
        answerTextView.text = HtmlCompat.fromHtml(sb.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
        answerTextView.visibility = View.VISIBLE
        val image = ExamEngine.getInstance().getQuestionImage(getIndex())
        // The bitmap is already set in bindView; here it only becomes visible.
        if (image != null) {
            answerImage.visibility = View.VISIBLE
        }
        val correct = ExamEngine.getInstance().getOptionText(getIndex(), 0)
        return stripNonAlphanumeric(answer) == stripNonAlphanumeric(correct)
    }

    override fun showImage() {
        val topictext = ExamEngine.getInstance().getContent(getIndex())
        // A null or empty content shows a message and leaves the topic text as it was.
        if (topictext == null || topictext.isEmpty()) {
            val message = ExamApplication.getInstance().getString(R.string.no_more_topic_available)
            showMessage(message)
            return
        }
        topicTextView.text = topictext
        topicTextView.textSize = fontSize
    }

    /**
     * Stops any speech first. The question is queued with QUEUE_FLUSH to drop anything pending,
     * then the answer with QUEUE_ADD so it plays after the question. In exam mode with answers
     * visible, the question is spoken even when auto speak is off.
     */
    override fun refresh() {
        val examApp = ExamApplication.getInstance()
        examApp.stopSpeaking()
        Logger.logError(QandAExamView::class.java.simpleName, "speakExam")
        val sb = StringBuilder()
        sb.append(ExamEngine.getInstance().getContent(getIndex()))
        val settings = ExamSettings2.getInstance()
        val session = this.getSession()
        if (settings.isAutoSpeak || (session != null && session.isExamMode() && session.isAnswerVisible())) {
            ExamApplication.getInstance().speak(sb.toString(), TextToSpeech.QUEUE_FLUSH)
        }
        if (session != null && session.isExamMode() && session.isAnswerVisible()) {
            sb.setLength(0)
            sb.append("答案是")
            sb.append(ExamEngine.getInstance().getOptionText(getIndex(), 0))
            sb.append("。")
            ExamApplication.getInstance().speak(sb.toString(), TextToSpeech.QUEUE_ADD)
        }
    }

    /**
     * super.bindView runs before the lookups below, which go through getRootView(). Answer text
     * and image start hidden and the input empty, so nothing is revealed until isAnswerable runs.
     */
    override fun bindView(rootView: View) {
        super.bindView(rootView)
        answerTextView = getRootView().findViewById(R.id.tv_answer)
        answerTextView.visibility = View.GONE
        topicTextView = getRootView().findViewById(R.id.topic)
        answerEditText.setText("")
        answerEditText.textSize = fontSize
        answerImage.visibility = View.GONE
        val answer = ExamEngine.getInstance().getQuestionImage(getIndex())
        if (answer != null) {
            answerImage.setImageBitmap(answer)
        }
        answerTextView.textSize = fontSize
    }
}
