package com.garvavia.edu.lltexam.ui.view

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.Menu
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity
import com.garvavia.edu.lltexam.ui.activity.SearchActivity
import com.garvavia.edu.lltexam.utils.ImageIdResolver
import com.garvavia.edu.lltexam.utils.Logger
import com.garvavia.edu.lltexam.utils.SingleLiveEvent
import app.data.ExamEngine
import app.data.ExamSettings2
import app.data.ScoreCounter
import java.util.Locale
import kotlin.math.max

/**
 * ViewModel that holds the state and non-UI logic of [ExamClientActivity].
 *
 * All [MutableLiveData] / [SingleLiveEvent] updates use `postValue()`.
 */
class ExamViewModel : ViewModel() {

    // -----------------------------------------------------------------------
    // Observable state
    // -----------------------------------------------------------------------

    /** Current question position; updated via [postValue]. */
    private val positionLiveData = MutableLiveData(ExamEngine.getInstance().getIndex())

    /** Current question position as observable data. */
    val getPositionLiveData: MutableLiveData<Int>
        get() = positionLiveData

    /** Error-message events, e.g. when already at the first item. */
    private val errorEvent = SingleLiveEvent<String>()
    internal val getErrorEvent: SingleLiveEvent<String>
        get() = errorEvent

    /** Toggle answer-area visibility: `true` = show, `false` = hide. */
    internal val answerToggleEvent = SingleLiveEvent<Boolean>()

    /** Notifies the Activity when the score is reset and exam replays. */
    internal val replayEvent = SingleLiveEvent<Boolean>()

    // -----------------------------------------------------------------------
    // Internal state
    // -----------------------------------------------------------------------
    private var navigating = false

    /**
     * Whether the answer area is shown in exam mode; toggled by [toggleAnswer].
     */
    private var answerVisible = false

    /** Whether exam mode is active; set via [setExamMode]. */
    private var examMode = false

    private val answerRecords: HashMap<Int, Boolean> = HashMap()

    // ── Exam-mode state ──────────────────────────────────────────────────────

    internal fun setNavigating(value: Boolean) {
        navigating = value
    }

    internal fun setExamMode(value: Boolean) {
        examMode = value
    }

    internal fun setAnswerVisible(value: Boolean) {
        answerVisible = value
    }

    /** Returns true when the current session is replaying wrong-question records. */
    internal val isErrorReview: Boolean
        get() = ExamEngine.getInstance().mode == MODE_ERROR
                && ExamEngine.getInstance().size() > 0

    internal val totalCount: Int
        get() = ExamEngine.getInstance().size()

    internal fun isNavigating(): Boolean = navigating
    internal fun isExamMode(): Boolean = examMode
    internal fun isAnswerVisible(): Boolean = answerVisible

    // -----------------------------------------------------------------------
    // Business-logic methods
    // -----------------------------------------------------------------------

    /** Returns the posted position, or the engine's position if none was posted. */
    internal fun currentPosition(): Int =
        positionLiveData.value ?: ExamEngine.getInstance().getIndex()

    /** Clamp engine position to valid bounds and post the result. */
    internal fun clampPosition() {
        // Coerce to count - 1 before the floor of 0, so an empty exam (count 0) gives -1 here and
        // still ends at position 0 below.
        val pos = ExamEngine.getInstance().getIndex()
            .coerceAtMost(ExamEngine.getInstance().size() - 1)
        val newPos = max(0, pos)
        positionLiveData.postValue(newPos)
        ExamEngine.getInstance().setIndex(newPos)
        // Clamping also starts a fresh score, so counts from before the clamp are dropped.
        ScoreCounter.getInstance().reset()
    }

    /**
     * Moves the engine to [targetPosition] and posts it.
     */
    internal fun jumpTo(targetPosition: Int) {
        // The engine moves first and the position is posted after, so observers that read the
        // engine see the new question.
        ExamEngine.getInstance().setIndex(targetPosition)
        positionLiveData.postValue(targetPosition)
    }

    /**
     * Returns the current question type constant for custom answer views:
     * 1 = multi-answer, 2 = fill-the-blank, 3 = Q&A, 4 = true/false, 0 = other.
     */
    internal val questionType: Int
        get() {
            // Falls back to the engine when nothing has been posted yet; negative positions are
            // raised to 0 before the engine is queried.
            var position = getPositionLiveData.value ?: ExamEngine.getInstance().getIndex()
            position = max(0, position)
            val type = ExamEngine.getInstance().getType(position)
            // QA and fill-the-blank types win over the answer mask, so such a question is never
            // reported as multi-answer.
            if (type == ExamType.QA) return 3
            if (type == ExamType.FILL_BLANKS) return 2
            var multiAnswer = false
            // Count set bits of the answer mask; more than one means multiple answers
            var mask = ExamEngine.getInstance().getCorrectAnswer(position)
            // Counts set bits from the low end. For mask 0b1011, cnt reaches 2 after the second
            // bit and the loop then stops, giving type 1.
            var cnt = 0
            while (mask != 0) {
                // The check runs before adding the next bit, so a count of two found on the last
                // bit is only caught by the test after the loop.
                if (cnt > 1) {
                    multiAnswer = true
                    break
                }
                cnt += (mask % 2)
                mask /= 2
            }
            // Catches masks whose second set bit is the highest one, e.g. 0b11, where the loop
            // ends before its own check sees cnt = 2.
            if (cnt > 1) multiAnswer = true
            return when {
                multiAnswer -> 1
                // A true/false question gives 4; multi-answer takes priority over it.
                ExamEngine.getInstance().isTrueFalseAt(position) -> 4
                else -> 0
            }
        }

    // -----------------------------------------------------------------------
    // Menu
    // -----------------------------------------------------------------------

    internal fun addMenuItems(menu: Menu) {
        menu.add(Menu.NONE, MENU_ID_JUMP, 0, R.string.jump)
            .setIcon(R.drawable.jump)
        // The read item is added only in normal mode and only once text-to-speech is ready.
        if (ExamEngine.getInstance().mode == MODE_NORMAL &&
            ExamApplication.getInstance().isTtsReady) {
            menu.add(Menu.NONE, MENU_READ_ID, 0, R.string.read)
                .setIcon(R.drawable.jump)
        }
    }

    internal fun openSearch() {
        val activity = ExamApplication.getInstance().topActivity ?: return
        val searchIntent = Intent(activity, SearchActivity::class.java)
        activity.startActivity(searchIntent)
    }

    /**
     * Configure the menu to match the current exam mode and return
     * `true` in normal mode.
     */
    internal fun updateMenu(menu: Menu): Boolean {
        // The items are taken off and added again, so they follow the current mode even when the
        // grid's menu was not prepared in between, and repeated calls do not add duplicates.
        menu.removeItem(MENU_ID_JUMP)
        menu.removeItem(MENU_READ_ID)
        addMenuItems(menu)
        // The clean item exists only in wrong-question mode and is removed again when the mode
        // changes.
        if (ExamEngine.getInstance().mode == MODE_ERROR) {
            if (menu.findItem(MENU_ID_CLEAN) == null) {
                menu.add(Menu.NONE, MENU_ID_CLEAN, 0, R.string.clear)
            }
        } else {
            menu.removeItem(MENU_ID_CLEAN)
        }
        // Remove items that are not used on this screen
        menu.removeItem(4)
        menu.removeItem(5)
        menu.removeItem(2)
        menu.removeItem(3)
        // The return value is true only in normal mode, as the doc above says.
        return ExamEngine.getInstance().mode == MODE_NORMAL
    }

    // -----------------------------------------------------------------------
    // Question answer handling
    // -----------------------------------------------------------------------

    internal fun recordAnswer(answeredRight: Boolean) {
        if (answeredRight) {
            ScoreCounter.getInstance().incrementCorrect()
        } else {
            ScoreCounter.getInstance().incrementWrong()
        }
        // Outside wrong-question mode the engine records whether the answer was wrong; in that
        // mode the result is kept only in answerRecords until the clean dialog.
        if (ExamEngine.getInstance().mode != MODE_ERROR) {
            ExamEngine.getInstance().setCurrentChecked(!answeredRight)
        }
        // Keyed by position, so answering the same question again overwrites the earlier result.
        // The stored value is true when the answer was wrong.
        answerRecords[ExamEngine.getInstance().getIndex()] = !answeredRight
        if (ExamEngine.getInstance().mode == MODE_NORMAL) {
            // Only normal mode saves the current position in the settings.
            ExamSettings2.getInstance().setOptionIndex(ExamEngine.getInstance().getIndex())
        }
    }

    // -----------------------------------------------------------------------
    // Navigation helpers
    // -----------------------------------------------------------------------

    internal fun prepareNavigation() {
        // Settings are saved and speech stops before navigation is flagged.
        ExamSettings2.getInstance().save()
        ExamApplication.getInstance().stopSpeaking()
        navigating = true
        // Leaving the page ends the run, so the next wrong-question run starts with no records.
        answerRecords.clear()
    }

    /**
     * 已掌握 took the question at [position] off the list: its record goes, and the later records
     * move up one place with their questions.
     */
    internal fun removeRecord(position: Int) {
        val later = answerRecords.filterKeys { it > position }
        answerRecords.keys.removeAll { it >= position }
        later.forEach { (key, value) -> answerRecords[key - 1] = value }
    }

    internal fun onNext() {
        Logger.logError("IExamView", "OnNext")
            // Cleared on every call, even when there is no next question.
            navigating = false
            if (!ExamEngine.getInstance().moveNext()) {
                // Outside exam mode, running out of questions opens the result dialog. In exam
                // mode the answer is only hidden.
                if (!examMode) {
                    showExamResultDialog()
                } else {
                    // exam mode with no more questions — hide answer and stop
                    if (answerVisible) toggleAnswer()
                }
                return
            }
            // Posts the engine's current position. Nothing here advances the engine, so it must
            // already be on the target question.
            positionLiveData.postValue(ExamEngine.getInstance().getIndex())
    }

    internal fun onPrev(): Boolean {
        Logger.logError("IExamView", "onPrev")
        if (!ExamEngine.getInstance().movePrevious()) {
            // The message goes out as a one-shot event, so it is not shown again when an observer
            // re-subscribes.
            errorEvent.postValue(ExamApplication.getInstance().getString(R.string.err_already_first_item))
            return false
        }
        positionLiveData.postValue(ExamEngine.getInstance().getIndex())
        return true
    }

    /**
     * Toggle answer-area visibility for exam mode.
     * Posts the new state to [answerToggleEvent].
     */
    internal fun toggleAnswer() {
        val app = ExamApplication.getInstance()
        app.stopSpeaking()
        if (!answerVisible) {
            answerVisible = true
            answerToggleEvent.postValue(true)
        } else {
            answerVisible = false
            answerToggleEvent.postValue(false)
        }
    }

    // -----------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------

    internal fun showJumpDialog(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.jumpview, null)
        val editPosition = view.findViewById<EditText>(R.id.postionExam)
        val tvLabel = view.findViewById<TextView>(R.id.tv_label)
        val labelFormat = ExamApplication.getInstance()
            .getString(R.string.fmt_jump_position)
        tvLabel.text = String.format(Locale.getDefault(),
                labelFormat,
                ExamEngine.getInstance().size())
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.jump)
        builder.setIcon(R.drawable.logo)
        builder.setView(view)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val text = editPosition.text.toString()
            // Blank or non-numeric input becomes -1, which the range check below rejects.
            val newPos = ImageIdResolver.parseIntOrDefault(text.trim { it <= ' ' }, -1)
            // The input is 1-based (1..count) and is converted to the 0-based engine position
            // before moving.
            if (newPos !in 1..ExamEngine.getInstance().size()) return@setPositiveButton
            jumpTo(newPos - 1)
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> }
        builder.show()
    }

    private fun showExamResultDialog() {
        val activity = ExamApplication.getInstance().topActivity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.exam_result)
        builder.setIcon(R.drawable.logo)
        val msg = String.format(
            Locale.CHINA,
            "本次得分为: <b><font color=\"#%x\">${ScoreCounter.getInstance().percent} 分</font></b>",
            ContextCompat.getColor(activity, R.color.orange_4) and 0xffffff)
        builder.setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY))
        builder.setPositiveButton(R.string.replay) { di, _ ->
            di.dismiss()
            ScoreCounter.getInstance().reset()
            // The score is reset and the engine restarted before replayEvent and onNext, so the
            // replay starts from a clean state.
            ExamEngine.getInstance().resetIndex()
            replayEvent.postValue(true)
            onNext()
        }
        builder.setNegativeButton(R.string.back) { di, _ ->
            di.dismiss()
            // In wrong-question mode, leaving first asks whether to clear the questions answered
            // correctly.
            if (ExamEngine.getInstance().mode == MODE_ERROR) {
                showCleanWrongDialog()
            } else {
                (activity as? ExamClientActivity)?.exitExam()
            }
        }
        // Not cancelable, so the user must pick replay or back.
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun showCleanWrongDialog() {
        val activity = ExamApplication.getInstance().topActivity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.ok)
        builder.setIcon(R.drawable.logo)
        val msg = String.format(
            Locale.CHINA,
            "<font color=\"#%x\">做对的题将被清理出错题库，需要清理错题库吗?</font>",
            ContextCompat.getColor(activity, R.color.blue_5) and 0xffffff)
        builder.setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY))
        builder.setPositiveButton(R.string.clean) { di, _ ->
            di.dismiss()
            // Only this branch writes the recorded results to the engine. Cancel discards them
            // when the page is left.
            for ((key, value) in answerRecords) {
                ExamEngine.getInstance().setChecked(key, value)
            }
            answerRecords.clear()
            (activity as? ExamClientActivity)?.exitExam()
        }
        builder.setNegativeButton(R.string.cancel) { di, _ ->
            di.dismiss()
            (activity as? ExamClientActivity)?.exitExam()
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    companion object {
        // Engine modes checked by this ViewModel
        private const val MODE_NORMAL = 0
        private const val MODE_ERROR = 2

        private const val MENU_ID_JUMP = 6
        private const val MENU_READ_ID = 8
        private const val MENU_ID_CLEAN = 9
    }
}
