/*
 * Shows one choice question from ExamEngine in up to ten answer rows, takes the user's taps, and
 * judges and reads out the question. Construction binds the views. showImage then loads the topic
 * and answers, may shuffle their order, and sets correctMask, which uses displayed positions.
 * onClick toggles selections. isAnswerable turns the selections into a bitmask, compares it with
 * correctMask, marks each row and caches the verdict in lastResult. refresh speaks the question
 * and, when answers are visible in exam mode, selects and speaks the correct ones; like
 * isAnswerable, it relies on correctMask and the answer texts that showImage sets.
 */
package com.garvavia.edu.lltexam.ui.view

import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger
import app.data.ExamEngine
import app.data.ExamSettings2

/**
 * Each answer view is its own click target. The view's parent is used as the row whose background
 * shows the selected, correct or error state.
 */
class ChoiceExamView(viewModel: ExamViewModel?, examIndex: Int, mExamRoot: View) : BaseExamView(viewModel, examIndex, mExamRoot), View.OnClickListener {
    private lateinit var mTopic: TextView
    private lateinit var mAnswerTextViews: Array<TextView>
    /**
     * Bit i is set when displayed answer i is correct. Once answers are shuffled, the bits follow
     * screen positions, not the engine's option indices.
     */
    private var correctMask = 0

    /**
     * Holds the verdict from the first judgement, so later calls return it without marking the
     * rows again.
     */
    private var lastResult = false

    /**
     * The first call judges the question. isSelected is set before the loop, so later calls only
     * return lastResult and onClick stops notifying the listener.
     */
    override fun isAnswerable(): Boolean {
        if (isSelected) {
            return lastResult
        }

        var success = true
        var selectedMask = 0
        val stringBuilder = StringBuilder("答案是:")
        isSelected = true

        // bit is 1 shl i. Bit i of selectedMask records whether displayed answer i is selected.
        // The answer is right only when this mask equals correctMask exactly, so a missing or
        // extra choice fails.
        var bit = 1
        for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
            if (i >= mAnswerTextViews.size) break

            val selected = mAnswerTextViews[i].isSelected
            if (selected) {
                selectedMask = selectedMask or bit
            }

            val context = getRootView().context ?: ExamApplication.getInstance()

            var matchedColor = ContextCompat.getColor(context, R.color.answer_text_color)

            var correct = false
            var wrong = false
            // Every correct answer turns green with a check mark, whether or not it was picked. A
            // picked wrong answer turns orange with a cross, and an unpicked wrong answer keeps
            // its plain colour. Each correct answer's text, with its letter prefix turned into a
            // spoken name, is added to the answer sentence.
            if ((correctMask and bit) == bit) {
                correct = true
                matchedColor = ContextCompat.getColor(getRootView().context ?: ExamApplication.getInstance(), R.color.green_1)
                val text = mAnswerTextViews[i].text
                stringBuilder.append(stripOptionPrefix(text.toString()))
                mAnswerTextViews[i].text = HtmlCompat.fromHtml(text.toString() + "✔", HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else if (selected) {
                wrong = true
                matchedColor = ContextCompat.getColor(getRootView().context ?: ExamApplication.getInstance(), R.color.orange_4)
                mAnswerTextViews[i].text = HtmlCompat.fromHtml(mAnswerTextViews[i].text.toString() + "❌", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            // The selection is cleared after it has been read into selectedMask. The colour and
            // background set just after override the ones setAnswerSelected applies.
            setAnswerSelected(i, false)
            mAnswerTextViews[i].setTextColor(matchedColor)

            val itemRoot = mAnswerTextViews[i].parent as View
            if (correct) {
                itemRoot.setBackgroundResource(R.drawable.sp_answer_correct)
            } else if (wrong) {
                itemRoot.setBackgroundResource(R.drawable.sp_answer_error)
            }
            bit *= 2
        }
        // The answer sentence is stored in the inherited text property and spoken at once only
        // when auto-speak is on.
        text = stringBuilder.toString()
        if (ExamSettings2.getInstance().isAutoSpeak) {
            ExamApplication.getInstance().speak(text, getStatus())
        }
        // Example: correctMask 0b101 with only answer 0 selected gives selectedMask 0b001, so the
        // result is false.
        if (correctMask != selectedMask) success = false

        lastResult = success
        return success
    }

    // true when the current question has exactly one correct answer
    private fun isSingleAnswerSelected(): Boolean {
        var count = 0
        var bit = 1
        // It returns false as soon as a second correct bit is found. Example: mask 0b0110 reaches
        // count 2 at i = 2.
        for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
            if ((correctMask and bit) == bit) {
                ++count
            }
            bit *= 2
            if (count > 1) return false
        }
        return 1 == count
    }

    override fun onClick(view: View) {
        if (view !is TextView) return

        // The state before the tap decides the toggle, because the loops below change selections.
        val selected = view.isSelected
        val trueFalse = ExamEngine.getInstance().isTrueFalseAt(getIndex())
        // For multiple-answer questions (a nonzero imageState that is not true/false), a tap only
        // toggles the tapped answer. Otherwise, selecting an answer clears all the others.
        // Deselecting one leaves the others as they are.
        if (!trueFalse && getImageState() != 0) {
            for (i in mAnswerTextViews.indices) {
                if (view === mAnswerTextViews[i]) {
                    setAnswerSelected(i, !selected)
                }
            }
        } else {
            for (i in mAnswerTextViews.indices) {
                if (view === mAnswerTextViews[i]) {
                    setAnswerSelected(i, !selected)
                } else {
                    // In single-choice mode, tapping an answer that is already selected only
                    // deselects it and leaves the other rows alone.
                    if (!selected) {
                        setAnswerSelected(i, false)
                    }
                }
            }
        }

        // This checks the question's correct mask, not the user's choice. The listener is notified
        // after a tap on a question with exactly one correct answer, until the question is judged.
        if (isSingleAnswerSelected() && !isSelected) {
            notifyListener()
        }
    }

    /**
     * Redraws the question for the current index and resets every row. It must run before
     * isAnswerable or refresh, because they read correctMask and the displayed texts.
     */
    override fun showImage() {
        super.showImage()

        mTopic.textSize = fontSize

        val dsp = PreferenceManager
                .getDefaultSharedPreferences(getRootView().context ?: ExamApplication.getInstance())
        // correctMask is read before the content check. When there is no topic, the message is
        // shown and the answer rows keep whatever they showed before.
        correctMask = ExamEngine.getInstance().getCorrectAnswer(getIndex())
        // The "randomAnswer" preference counts as true when it is unset.
        val randomAnswer = dsp.getBoolean("randomAnswer", true)

        val topicText = ExamEngine.getInstance().getContent(getIndex())
        if (topicText == null || topicText.isEmpty()) {
            showMessage(ExamApplication.getInstance().getString(R.string.no_more_topic_available))
            return
        }
        mTopic.text = HtmlCompat.fromHtml(topicText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // list[i] is the engine option shown at position i. It stays the identity order unless it
        // is shuffled.
        val list = ArrayList<Int>()
        for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
            list.add(i)
        }

        // only for random answer exam item, since this will change the correct mask.
        if (randomAnswer && ExamEngine.getInstance().isCheckRequired(getIndex())) {
            list.shuffle()

            // Example: the engine marks option 0 correct (mask 1) and the shuffle gives [2, 0, 1].
            // indexOf(0) is 1, so the new mask is 0b010.
            var bit = 1
            var mask = 0
            for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
                if ((correctMask and bit) == bit) {
                    val pos = list.indexOf(i)
                    mask = mask or (1 shl pos)
                }
                bit *= 2
            }
            correctMask = mask
        }

        // Only ten letters and ten answer views exist. Answers past the tenth get no letter here
        // and are left out by the view-count guard below.
        val letters = arrayOf("A. ", "B. ", "C. ", "D. ", "E. ", "F. ", "G. ", "H. ", "I. ", "J. ")

        val count = ExamEngine.getInstance().getOptionCount(getIndex())
        val strAnswers = arrayOfNulls<String>(count)
        var maxWidth = 0
        for (i in 0 until count) {
            // getOrElse gives an empty prefix past the tenth letter instead of throwing.
            strAnswers[i] = letters.getOrElse(i) { "" } + ExamEngine.getInstance().getOptionText(getIndex(), list[i])
            if (strAnswers[i]!!.length > maxWidth) {
                maxWidth = strAnswers[i]!!.length
            }
            Logger.logVerbose(TAG, "strAnswer ${getIndex()},$i=" + strAnswers[i])
        }

        var i = 0
        while (i < ExamEngine.getInstance().getOptionCount(getIndex())) {
            if (i >= mAnswerTextViews.size) {
                Logger.logError(TAG, "max supported answer count reached.")
                break
            }

            // The option image is shown to the right of the text. Its width is capped at
            // two-thirds of the screen and at the bitmap's own width, and its height is scaled to
            // keep the aspect ratio. Example: on a 1080 px screen the cap is 720, so a 400×200
            // bitmap keeps 400×200.
            val bitmap = ExamEngine.getInstance().getOptionImage(getIndex(), list[i])
            if (bitmap != null) {
                val d = BitmapDrawable(getRootView().resources ?: ExamApplication.getInstance().resources, bitmap)
                var w = DisplayUtils.getScreenWidth(contextCompat) * 2 / 3
                if (bitmap.width < w) w = bitmap.width
                if (w == 0) {
                    w = DisplayUtils.dpToPx(contextCompat, 128f)
                }
                d.setBounds(0, 0, w, bitmap.height * w / bitmap.width)
                mAnswerTextViews[i].setCompoundDrawables(null,  null, d, null)
            } else {
                mAnswerTextViews[i].setCompoundDrawables(null,  null,  null, null)
            }

            mAnswerTextViews[i].textSize = fontSize
            mAnswerTextViews[i].text = strAnswers[i]
            mAnswerTextViews[i].visibility = View.VISIBLE
            // This clears any selection and marks left from the previous question.
            setAnswerSelected(i, false)
            val context = getRootView().context ?: ExamApplication.getInstance()
            mAnswerTextViews[i].setTextColor(ContextCompat.getColor(context, R.color.answer_text_color))

            val linearLayout = mAnswerTextViews[i].parent as View
            linearLayout.visibility = View.VISIBLE

            ++i
        }

        // Rows beyond the option count are hidden together with their parent rows, so no stale
        // answers stay visible.
        while (i < mAnswerTextViews.size) {
            mAnswerTextViews[i].visibility = View.GONE
            val linearLayout = mAnswerTextViews[i].parent as View
            linearLayout.visibility = View.GONE
            ++i
        }

        for (ii in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
            setAnswerTextColor(ii, ContextCompat.getColor(getRootView().context ?: ExamApplication.getInstance(), R.color.answer_text_color))
        }
    }

    /**
     * Stops any current speech, then builds one text: the topic followed by each shown answer,
     * with letter prefixes turned into spoken names and "。" after each. That text is spoken when
     * auto-speak is on, or when exam mode shows answers.
     */
    override fun refresh() {
        ExamApplication.getInstance().stopSpeaking()
        Logger.logInfo(TAG, "speakExam")

        val text = StringBuilder()
        text.append(ExamEngine.getInstance().getContent(getIndex()))
        for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
            if (i >= mAnswerTextViews.size) break
            text.append(stripOptionPrefix(mAnswerTextViews[i].text.toString()))
            text.append("。")
        }
        if (!ExamSettings2.getInstance().isAutoSpeak && getSession()?.isExamMode() == true && getSession()?.isAnswerVisible() == true) {
            ExamApplication.getInstance().speak(text.toString(), 0)
            DisplayUtils.showIconToast(contextCompat, R.drawable.ic_speaker, R.color.blue_4)
        } else if (ExamSettings2.getInstance().isAutoSpeak) {
            ExamApplication.getInstance().speak(text.toString(), 0)
            DisplayUtils.showIconToast(contextCompat, R.drawable.ic_speaker, R.color.blue_4)
        }

        // When answers are visible in exam mode, each correct row is selected on screen and "答案是:"
        // plus those answers is spoken with getStatus(). This comes after the whole-question
        // speech call.
        val showAnswer = getSession()?.isExamMode() == true && getSession()?.isAnswerVisible() == true
        if (showAnswer) {
            var answerText = "答案是:"
            var bit = 1
            for (i in 0 until ExamEngine.getInstance().getOptionCount(getIndex())) {
                if ((correctMask and bit) != 0) {
                    // correctMask bits past the ten views are skipped.
                    if (i < mAnswerTextViews.size) {
                        answerText += stripOptionPrefix(mAnswerTextViews[i].text.toString())
                        setAnswerSelected(i, true)
                    }
                }
                bit *= 2
            }
            ExamApplication.getInstance().speak(answerText, getStatus())
        }
    }

    /**
     * Looks up the topic and the ten answer views. Their array order, A to J, is the display index
     * that every mask bit and position argument uses.
     */
    override fun bindView(view: View) {
        super.bindView(view)

        mTopic = getRootView().findViewById(R.id.topic)
        mTopic.setTextIsSelectable(true)

        mAnswerTextViews = arrayOf(
            getRootView().findViewById(R.id.tv_answerA),
            getRootView().findViewById(R.id.tv_answerB),
            getRootView().findViewById(R.id.tv_answerC),
            getRootView().findViewById(R.id.tv_answerD),
            getRootView().findViewById(R.id.tv_answerE),
            getRootView().findViewById(R.id.tv_answerF),
            getRootView().findViewById(R.id.tv_answerG),
            getRootView().findViewById(R.id.tv_answerH),
            getRootView().findViewById(R.id.tv_answerI),
            getRootView().findViewById(R.id.tv_answerJ)
        )
        for (textView in mAnswerTextViews) {
            textView.isClickable = true
            textView.setOnClickListener(this)
        }
    }

    /**
     * Only a leading "A. "…"J. " prefix is changed, and only the first matching letter; the same
     * prefix later in the text stays.
     */
    private fun stripOptionPrefix(text: String): String {
        // Example: "B. 苹果" becomes "选项二、苹果". Text with no leading prefix is returned unchanged.
        val letters = arrayOf("A. ", "B. ", "C. ", "D. ", "E. ", "F. ", "G. ", "H. ", "I. ", "J. ")
        val optionNames = arrayOf("选项一、", "选项二、", "选项三、", "选项四、", "选项五、", "选项六、", "选项七、", "选项八、", "选项九、", "选项十、")
        var result = text
        for (i in 0..9) {
            if (result.indexOf(letters[i]) == 0) {
                result = optionNames[i] + result.substring(letters[i].length)
                break
            }
        }
        return result
    }

    /**
     * Positions past the ten views are ignored, so callers can loop up to the engine's option
     * count.
     */
    private fun setAnswerTextColor(position: Int, color: Int) {
        if (position >= mAnswerTextViews.size) return
        mAnswerTextViews[position].setTextColor(color)
    }

    /**
     * Keeps the selected flag, bold typeface, text colour and row background in step. isAnswerable
     * and onClick read the flag back through isSelected, so changing it elsewhere without this
     * method would leave the style out of step.
     */
    private fun setAnswerSelected(position: Int, selected: Boolean) {
        if (position >= mAnswerTextViews.size) return
        mAnswerTextViews[position].isSelected = selected
        mAnswerTextViews[position].typeface = Typeface.defaultFromStyle(if (selected) Typeface.BOLD else Typeface.NORMAL)
        mAnswerTextViews[position].setTextColor(ContextCompat.getColor(getRootView().context ?: ExamApplication.getInstance(),
            if (selected) R.color.answer_selected_color else R.color.answer_text_color))

        val root = mAnswerTextViews[position].parent as View
        root.setBackgroundResource(if (selected) R.drawable.sp_answer_selected else R.drawable.sp_answer_normal)
    }

    companion object {
        private const val TAG = "ChoiceExamView"
    }

    /**
     * Runs at construction, so the lateinit views are set before any other method uses them.
     */
    init {
        bindView(mExamRoot)
    }
}
