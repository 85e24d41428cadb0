/*
 * Shows a dialog where the user picks how many questions of each kind go into an exam, with one
 * seek bar per kind whose maximum is the number of such questions in the loaded bank. When the
 * dialog is built it loads the saved counts, sizes each bar from the bank, hides empty rows and
 * attaches listeners. Each progress change rewrites that bar's label and copies the value into the
 * settings field. The bar changed last is highlighted and becomes the target of the add and minus
 * buttons. OK saves the settings through the store and then runs the optional callback, while
 * Cancel saves nothing.
 */
package app.dictation.ui

import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.data.ExamSettings
import app.data.ExamSettingsStore
import app.data.ResourceManager
import callback.ConfirmCallback
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.engine.ExamType
import com.garvavia.edu.lltexam.engine.xls.ChoiceType

/**
 * Every view field is assigned in createContentView, which onCreateDialog calls, so nothing may
 * read these lateinit fields before the dialog is created.
 */
class ExamSettingsDialog : DialogFragment() {

    private lateinit var choiceView: TextView
    private lateinit var choiceTFView: TextView
    private lateinit var choiceSingleView: TextView
    private lateinit var choiceMultiView: TextView
    private lateinit var fillView: TextView
    private lateinit var qaView: TextView

    private lateinit var choiceSeekBar: SeekBar
    private lateinit var choiceTFSeekBar: SeekBar
    private lateinit var choiceSingleSeekBar: SeekBar
    private lateinit var choiceMultiSeekBar: SeekBar
    private lateinit var fillSeekBar: SeekBar
    private lateinit var qaSeekBar: SeekBar

    /**
     * Optional; when it is null, OK still saves and only the notification is skipped.
     */
    private var confirmCallback: ConfirmCallback? = null

    // Seek bar that the add/minus buttons adjust; highlighted in the layout
    private var currentSeekBar: SeekBar? = null

    /**
     * Placeholder with all counts at zero; createContentView replaces it with the stored settings
     * before any listener can write into it.
     */
    private var settings: ExamSettings = ExamSettings(
        examId = "",
        choice = 0,
        choiceTF = 0,
        choiceSingle = 0,
        choiceMulti = 0,
        fill = 0,
        qa = 0
    )

    companion object {
        fun newInstance() = ExamSettingsDialog()
    }

    /**
     * SeekBar keeps progress within 0..max, so a press at the maximum leaves the value unchanged.
     * If the current bar has max 0 (a hidden row), the buttons have no effect until another bar is
     * moved.
     */
    private fun incrementCurrentProgress() {
        currentSeekBar?.let { seekbar ->
            seekbar.incrementProgressBy(1)
        }
    }

    private fun decrementCurrentProgress() {
        currentSeekBar?.let { seekbar ->
            seekbar.incrementProgressBy(-1)
        }
    }

    /**
     * Returns this so it can be chained after newInstance(), e.g.
     * newInstance().setConfirmCallback(cb).
     */
    fun setConfirmCallback(callback: ConfirmCallback): ExamSettingsDialog {
        this.confirmCallback = callback
        return this
    }

    /**
     * Shared by the four choice bars. Any change makes the changed bar current and gives it the
     * only gray highlight. The other choice bars are cleared only when they are not the changed
     * bar, and fill and qa are always cleared.
     */
    private fun attachSeekBarListener(seekBar: SeekBar) {
        seekBar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Refreshes all four choice labels, not just this bar's, so every choice field in
                // settings is re-read on each change.
                refreshChoiceLabels()
                if (seekBar != this@ExamSettingsDialog.choiceTFSeekBar)
                    this@ExamSettingsDialog.choiceTFSeekBar.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.transparent)
                    )
                if (seekBar != choiceSingleSeekBar)
                    this@ExamSettingsDialog.choiceSingleSeekBar.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.transparent)
                    )
                if (seekBar != choiceMultiSeekBar)
                    this@ExamSettingsDialog.choiceMultiSeekBar.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.transparent)
                    )
                if (seekBar != choiceSeekBar)
                    this@ExamSettingsDialog.choiceSeekBar.setBackgroundColor(
                        ContextCompat.getColor(requireContext(), R.color.transparent)
                    )
                // Set after the others are cleared and before this bar is highlighted, so add and
                // minus now act on the bar the user touched.
                this@ExamSettingsDialog.currentSeekBar = seekBar
                seekBar?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray_1))
                this@ExamSettingsDialog.fillSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                this@ExamSettingsDialog.qaSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Writes each label from the format arguments progress and max (e.g. 3 and 10 for 3 of 10
     * questions) and mirrors each progress into settings. Settings therefore only changes through
     * these refresh methods.
     */
    private fun refreshChoiceLabels() {
        choiceView.text = getString(
            R.string.fmt_choice_size,
            choiceSeekBar.progress,
            choiceSeekBar.max
        )
        settings.choice = choiceSeekBar.progress

        choiceTFView.text = getString(
            R.string.fmt_choice_tf_size,
            choiceTFSeekBar.progress,
            choiceTFSeekBar.max
        )
        settings.choiceTF = choiceTFSeekBar.progress

        choiceSingleView.text = getString(
            R.string.fmt_choice_single_size,
            choiceSingleSeekBar.progress,
            choiceSingleSeekBar.max
        )
        settings.choiceSingle = choiceSingleSeekBar.progress

        choiceMultiView.text = getString(
            R.string.fmt_choice_multi_size,
            choiceMultiSeekBar.progress,
            choiceMultiSeekBar.max
        )
        settings.choiceMulti = choiceMultiSeekBar.progress
    }

    /**
     * Same pattern as the choice labels, for the fill-in-the-blank bar alone.
     */
    private fun refreshFillLabel() {
        fillView.text = getString(
            R.string.fmt_fill_size,
            fillSeekBar.progress,
            fillSeekBar.max
        )
        settings.fill = fillSeekBar.progress
    }

    /**
     * Same pattern for the question-and-answer bar alone.
     */
    private fun refreshQaLabel() {
        qaView.text = getString(
            R.string.fmt_qa_size,
            qaSeekBar.progress,
            qaSeekBar.max
        )
        settings.qa = qaSeekBar.progress
    }

    /**
     * A maximum of 0 means the bank has no questions of that kind, so the label and bar are hidden
     * together.
     */
    private fun setRowVisibility(textView: TextView, seekBar: SeekBar) {
        if (seekBar.max == 0) {
            textView.visibility = View.GONE
            seekBar.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            seekBar.visibility = View.VISIBLE
        }
    }

    private fun createContentView(): View {
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent because AlertDialog.setView attaches it.
        val view = inflater.inflate(R.layout.exam_type_settings, null, false)

        choiceSeekBar = view.findViewById(R.id.choice_SeekBar)
        choiceTFSeekBar = view.findViewById(R.id.choice_tf_SeekBar)
        choiceSingleSeekBar = view.findViewById(R.id.choice_single_SeekBar)
        choiceMultiSeekBar = view.findViewById(R.id.choice_multi_SeekBar)
        fillSeekBar = view.findViewById(R.id.fill_SeekBar)
        qaSeekBar = view.findViewById(R.id.qa_SeekBar)

        choiceView = view.findViewById(R.id.tv_choice)
        choiceTFView = view.findViewById(R.id.tv_choice_tf)
        choiceSingleView = view.findViewById(R.id.tv_choice_single)
        choiceMultiView = view.findViewById(R.id.tv_choice_multi)
        fillView = view.findViewById(R.id.tv_fill)
        qaView = view.findViewById(R.id.tv_qa)

        // Reset to 0 first so that, with no bank, every row is hidden and every count reads 0.
        choiceSeekBar.max = 0
        choiceSingleSeekBar.max = 0
        choiceTFSeekBar.max = 0
        choiceMultiSeekBar.max = 0
        fillSeekBar.max = 0
        qaSeekBar.max = 0

        // Must run before the progress values below are applied, because they come from these
        // stored counts.
        settings = ExamSettingsStore.getCurrentSettings()

        val bank = ResourceManager.getInstance().getBank()
        // Maxima are set before progress because SeekBar clamps progress to max. A stored choice
        // count of 12 against 8 normal questions becomes 8, and the refresh calls below then write
        // 8 back into settings.
        if (bank != null) {
            choiceTFSeekBar.max = bank.countByType(ChoiceType.TrueFalse)
            choiceSingleSeekBar.max = bank.countByType(ChoiceType.SingleChoice)
            choiceMultiSeekBar.max = bank.countByType(ChoiceType.MultipleChoice)
            choiceSeekBar.max = bank.countByType(ChoiceType.Normal)

            fillSeekBar.max = bank.countByExamType(ExamType.FILL_BLANKS)
            qaSeekBar.max = bank.countByExamType(ExamType.QA)

            // No listeners are attached yet, so these assignments do not move the highlight or the
            // current bar.
            choiceSeekBar.progress = settings.choice
            choiceTFSeekBar.progress = settings.choiceTF
            choiceSingleSeekBar.progress = settings.choiceSingle
            choiceMultiSeekBar.progress = settings.choiceMulti

            fillSeekBar.progress = settings.fill
            qaSeekBar.progress = settings.qa
        }

        setRowVisibility(choiceView, choiceSeekBar)
        setRowVisibility(choiceTFView, choiceTFSeekBar)
        setRowVisibility(choiceSingleView, choiceSingleSeekBar)
        setRowVisibility(choiceMultiView, choiceMultiSeekBar)
        setRowVisibility(fillView, fillSeekBar)
        setRowVisibility(qaView, qaSeekBar)

        // Starts with the true/false bar as the button target and highlighted, even when its row
        // is hidden.
        currentSeekBar = choiceTFSeekBar
        choiceTFSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray_1))

        // Syncs labels and settings with the clamped progress before any user input.
        refreshFillLabel()
        refreshChoiceLabels()
        refreshQaLabel()

        view.findViewById<Button>(R.id.btn_add)
            .setOnClickListener { incrementCurrentProgress() }
        view.findViewById<Button>(R.id.btn_minus)
            .setOnClickListener { decrementCurrentProgress() }

        // Attached after progress is set, so the initial values above fire no listener.
        attachSeekBarListener(choiceSeekBar)
        attachSeekBarListener(choiceTFSeekBar)
        attachSeekBarListener(choiceSingleSeekBar)
        attachSeekBarListener(choiceMultiSeekBar)

        // Same idea as attachSeekBarListener, but it refreshes only the fill label and always
        // clears the other five bars.
        fillSeekBar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshFillLabel()
                currentSeekBar = fillSeekBar
                fillSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray_1))
                choiceSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent))
                choiceTFSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                choiceSingleSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                choiceMultiSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                qaSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Mirror of the fill listener for the question-and-answer bar.
        qaSeekBar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                refreshQaLabel()
                currentSeekBar = qaSeekBar
                qaSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.gray_1))
                choiceSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent))
                choiceTFSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                choiceSingleSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                choiceMultiSeekBar.setBackgroundColor(
                    ContextCompat.getColor(requireContext(), R.color.transparent)
                )
                fillSeekBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        return view
    }

    /**
     * The content view is built here, so all lateinit fields are ready before the dialog is shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = context?.let {
            AlertDialog.Builder(it)
                .setTitle("设置")
                .setView(createContentView())
                .setPositiveButton(R.string.ok) { _, _ ->
                    ExamSettingsStore.saveSettings(settings)
                    confirmCallback?.invoke()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }
        }

        return builder!!.create()
    }

    /**
     * Runs after super.onStart, when the dialog window exists, and widens it to the full display
     * width while keeping its current height.
     */
    override fun onStart() {
        super.onStart()

        val displayMetrics = DisplayMetrics()
        // If there is no activity, the metrics stay at their default values and that width is
        // passed on as is.
        activity?.getWindowManager()?.getDefaultDisplay()?.getMetrics(displayMetrics)
        val layoutParams = dialog?.window?.attributes

        if (layoutParams != null) {
            dialog?.getWindow()?.setLayout(displayMetrics.widthPixels, layoutParams.height)
        }
    }
}
