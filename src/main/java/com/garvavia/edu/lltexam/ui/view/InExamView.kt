/*
 * Runs one exam session as a custom layout: a ViewPager2 of questions driven by an activity-scoped
 * ExamViewModel, with navigation, scoring, speech-rate, speaker and auto-play controls around it.
 * The view is its own LifecycleOwner. Attach, window visibility and detach move it through
 * CREATED, STARTED/RESUMED, paused and DESTROYED, so LiveData observers set up in initView get
 * events only while the window is visible. Position changes from the ViewModel update the pager,
 * the progress counter, the explanation panel and prepareExam; page swipes go back to the
 * ViewModel through jumpTo. A main-looper ViewHandler drives two loops: a 500 ms speaker-icon
 * blink, and an auto-exam tick that waits for speech to end, moves to the next question and is set
 * again through prepareExam.
 */
package com.garvavia.edu.lltexam.ui.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import adapter.ExamPagerAdapter
import binding.ExamContainerBinding
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity
import com.garvavia.edu.lltexam.utils.AttributeUtils
import com.garvavia.edu.lltexam.utils.DialogHelper
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.HtmlTagHandler
import com.garvavia.edu.lltexam.utils.ImageIdResolver
import com.garvavia.edu.lltexam.utils.Logger
import com.garvavia.edu.lltexam.utils.clickWithTrigger
import app.data.ExamEngine
import app.data.ExamSettings2
import app.data.ResourceManager
import app.data.ScoreCounter
import executor.AppExecutors

import java.lang.ref.WeakReference

class InExamView : LinearLayout, LifecycleOwner {

    /**
     * Inflates the layout into this view on first access (attachToRoot is true). The first access
     * happens inside initView, so every view reference below depends on initView having run.
     */
    private val binding: ExamContainerBinding by lazy {
        ExamContainerBinding.inflate(LayoutInflater.from(context), this, true)
    }

    /**
     * The ViewModel is scoped to the hosting activity, so it is shared with anything else in that
     * activity that asks for ExamViewModel. If the context is not a ComponentActivity this is
     * null, and every call through it below becomes a no-op.
     */
    private val examViewModel: ExamViewModel? by lazy {
        val activity = context as? ComponentActivity ?: return@lazy null
        ViewModelProvider(activity).get(ExamViewModel::class.java)
    }

    private var adapter: ExamPagerAdapter? = null
    private var handler: ViewHandler? = null
    /**
     * Counts speaker ticks; its parity chooses the blink colour in updateSpeakerIcon.
     */
    private var tickCount = 0L
    /**
     * Property initializers run after super() and before the constructor bodies, so the registry,
     * imageGetter and pageChangeListener already exist when initView runs.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context?, set: AttributeSet?) : super(context, set) {
        initView()
    }

    /**
     * The page callback is registered only while attached, and onDetachedFromWindow removes it
     * again, so swipes reach the ViewModel only while the view is in a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        binding.examViewPager.registerOnPageChangeCallback(pageChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Moving to DESTROYED makes LiveData drop every observer registered with this owner in
        // initView.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        binding.examViewPager.unregisterOnPageChangeCallback(pageChangeListener)
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Visibility drives the lifecycle so that LiveData delivers only while the exam is on
        // screen. VISIBLE moves through START then RESUME. INVISIBLE and GONE move back through
        // PAUSE then STOP.
        when (visibility) {
            VISIBLE -> {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            INVISIBLE, GONE -> {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            }

            else -> {}
        }
    }

    /**
     * Handles each TICK_AUTO_EXAM message. It only acts when the answer is visible and exam mode
     * is on, and it checks both flags again inside the thread. awaitSpeechEnd blocks, so it runs
     * off the main thread, and onNext is posted back through the handler once speech has finished.
     */
    private fun checkSpeakingStatus() {
        Logger.logInfo(TAG, "checkSpeakingStatus")
        if (examViewModel?.isAnswerVisible() != true || examViewModel?.isExamMode() != true) {
            return
        }
        object : Thread() {
            override fun run() {
                if (examViewModel?.isAnswerVisible() == true && examViewModel?.isExamMode() == true) {
                    ExamApplication.getInstance().awaitSpeechEnd()
                    handler?.post { examViewModel?.onNext() }
                }
            }
        }.start()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        binding.btnNext.isEnabled = enabled
        binding.btnPrev.isEnabled = enabled
        binding.btnAnswer.isEnabled = enabled
    }

    /**
     * Wires the whole screen once per construction. It observes the ViewModel's LiveData with this
     * view as owner, binds every button, sets the initial rate label and starts the speaker blink
     * loop. The reading bar starts hidden and the operation bar visible.
     */
    private fun initView() {
        Log.i(TAG, "init")
        handler = ViewHandler(this)
        adapter = ExamPagerAdapter(examViewModel, { isCorrect -> onAnswer(isCorrect) })
        binding.examViewPager.adapter = adapter
        // Each position change re-syncs the pager without animation, then the counter, the
        // explanation panel and the per-question state, and then asks the current page to show its
        // image.
        examViewModel?.getPositionLiveData?.observe(this, Observer { position ->
            Logger.logInfo(TAG, "position changed position=$position")
            binding.examViewPager.setCurrentItem(position, false)
            updateProgress()
            refreshNavigation()
            prepareExam()
            getExamView()?.showImage()
        })
        examViewModel?.replayEvent?.observe(this, Observer { showTopic() })
        examViewModel?.getErrorEvent?.observe(this, Observer { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        })
        // When the answer becomes visible the auto-exam countdown restarts. The play icon shows
        // pause while the answer is visible and play otherwise.
        examViewModel?.answerToggleEvent?.observe(this, Observer { answerVisible ->
            if (answerVisible) restartAutoTimer()
            binding.ivPlay.setImageDrawable(
                DisplayUtils.getTintedVectorDrawable(
                    context,
                    if (answerVisible) R.drawable.ic_pause_24dp else R.drawable.ic_play_arrow_24dp,
                    R.color.black
                )
            )
        })

        binding.btnPrev.setOnClickListener { examViewModel?.onPrev() }
        binding.btnNext.setOnClickListener { examViewModel?.onNext() }

        binding.btnJump.clickWithTrigger { view -> examViewModel?.showJumpDialog(context) }
        binding.btnMarkCorrect.clickWithTrigger { view -> showMarkCorrectConfirm() }
        // btnMarkCorrect shows only when the engine mode is 0 here; prepareExam recomputes it for
        // mode 2 on each question.
        binding.btnMarkCorrect.visibility = if (ExamEngine.getInstance().mode == 0) VISIBLE else GONE

        binding.btnRead.clickWithTrigger { view -> switchToReview() }
        binding.btnRead.visibility = GONE

        binding.btnRate.clickWithTrigger { view -> showRateMenu() }
        // ttsRateLevel is 1-based while the string array is 0-based. For example, level 3 shows
        // levels[2]. A level outside the array leaves the button text unchanged.
        var rateLevel = ExamSettings2.getInstance().ttsRateLevel - 1
        val levels = resources.getStringArray(R.array.rate_level)
        if (rateLevel >= 0 && rateLevel < levels.size) {
            binding.btnRate.text = levels[rateLevel]
        }

        binding.btnResolution.setOnClickListener { toggleResolution() }
        binding.layoutResolution.visibility = GONE
        binding.tvResolution.movementMethod = ScrollingMovementMethod.getInstance()

        binding.ivPlayStop.setOnClickListener { stopExam() }
        binding.ivPlayStop.setImageDrawable(DisplayUtils.getTintedVectorDrawable(context, R.drawable.ic_stop_24dp, R.color.orange_1))
        binding.ivPlay.setOnClickListener { examViewModel?.toggleAnswer() }
        // Manual prev and next stop speech and cancel any pending auto tick, so the auto loop
        // cannot skip an extra question right after the user moves.
        binding.ivPlayPrev.setOnClickListener {
            ExamApplication.getInstance().stopSpeaking()
            handler?.removeMessages(TICK_AUTO_EXAM)
            examViewModel?.onPrev()
        }
        binding.ivPlayNext.setOnClickListener {
            ExamApplication.getInstance().stopSpeaking()
            handler?.removeMessages(TICK_AUTO_EXAM)
            examViewModel?.onNext()
        }
        binding.speakImg.clickWithTrigger { view -> toggleSpeaker() }
        // The answer counts as correct only when the current page exists and reports
        // isAnswerable() as true; a missing page is recorded as wrong.
        binding.btnAnswer.clickWithTrigger { view -> onAnswer(getExamView()?.isAnswerable() == true) }

        binding.speakImg.setImageDrawable(DisplayUtils.getTintedDrawable(context, R.drawable.ic_speaker, R.color.black))
        sendSpeakerTick()
        binding.layoutRead.visibility = GONE
        binding.layoutOpr.visibility = VISIBLE
    }

    fun populateMenu(menu: Menu) {
        examViewModel?.addMenuItems(menu)
    }

    fun refreshData() {
        examViewModel?.prepareNavigation()
    }

    /**
     * Menu item ids are compared as raw numbers 6 to 9; any other id is ignored.
     */
    fun onMenuItemSelected(menuItem: MenuItem) {
        when (menuItem.itemId) {
            6 -> {
                examViewModel?.showJumpDialog(context)
            }

            7 -> {
                examViewModel?.openSearch()
            }

            8 -> {
                switchToReview()
            }

            9 -> {
                showMarkAllCorrectConfirm()
            }
        }
    }

    /**
     * Returns false when there is no ViewModel.
     */
    fun onPrepareMenuItems(menu: Menu): Boolean {
        return examViewModel?.updateMenu(menu) ?: false
    }

    private fun sendSpeakerTick() {
        handler?.sendEmptyMessageDelayed(TICK_CHANGE_SPEAKER, 500)
    }

    /**
     * Reloads the pager data and clamps the position to the new range. showScore(-1) refreshes the
     * score text without changing the result image, and the image is then hidden. When no topics
     * remain, a dialog is shown whose OK button exits the exam.
     */
    fun showTopic() {
        Logger.logInfo(TAG, "show")
        binding.resultImage.visibility = INVISIBLE
        adapter?.notifyDataSetChanged()
        examViewModel?.clampPosition()
        showScore(-1)
        binding.resultImage.visibility = GONE
        if (examViewModel?.totalCount == 0) {
            val message = ExamApplication.getInstance().getString(R.string.no_more_topic_available)
            showMessageDialog(message)
        }
    }

    /**
     * Maps an HTML img source to a drawable id, with 0 meaning none. Found drawables are bounded
     * to 48 by 48. Returning null leaves the image without a drawable.
     */
    private val imageGetter = Html.ImageGetter { source ->
        val resId = ImageIdResolver.getResId(source, 0)
        if (resId != 0) {
            ResourcesCompat.getDrawable(resources, resId, null)?.apply {
                setBounds(0, 0, 48, 48)
            }
        } else null
    }

    /**
     * Clears every answer in the engine, then re-reads the explanation and question state for the
     * current position.
     */
    private fun markAllCorrect() {
        ExamEngine.getInstance().clearAnswers()
        refreshNavigation()
        prepareExam()
    }

    /**
     * The record is removed using the index read before removeCurrent runs. The adapter is
     * notified before the navigation and per-question state are refreshed for whatever item now
     * sits at the current position.
     */
    private fun markCorrect() {
        ExamEngine.getInstance().setCurrentChecked(false)
        examViewModel?.removeRecord(ExamEngine.getInstance().getIndex())
        ExamEngine.getInstance().removeCurrent()
        adapter?.notifyDataSetChanged()
        refreshNavigation()
        prepareExam()
    }

    /**
     * Records the answer and shows the right or wrong mark with the updated score. Auto-advance
     * needs the autoNext preference (default true) and a correct answer; error review always takes
     * the delayed branch.
     */
    private fun onAnswer(isCorrect: Boolean) {
        Logger.logInfo(TAG, "onAnswer")
        examViewModel?.recordAnswer(isCorrect)
        if (isCorrect) {
            showScore(1)
        } else {
            showScore(0)
        }

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val autoNext = settings.getBoolean("autoNext", true) && isCorrect
        val isErrorReview = examViewModel?.isErrorReview == true
        if (autoNext || isErrorReview) {
            // Outside error review the navigation buttons are disabled during the delay.
            // prepareExam turns them back on when the next question arrives.
            setButtonsEnabled(isErrorReview)
            handler?.postDelayed({
                // If navigation has started during the one-second delay, the auto step is dropped
                // so the exam does not advance twice.
                if (examViewModel?.isNavigating() == true) return@postDelayed
                // The wait for speech to end blocks, so it runs in the background and the rest is
                // posted back to the main looper.
                AppExecutors.getInstance().runInBackground {
                    ExamApplication.getInstance().awaitSpeechEnd()
                    handler?.post {
                        handler?.sendEmptyMessage(TICK_AUTO_EXAM)
                        // onNext is skipped while the answer is visible, because the
                        // TICK_AUTO_EXAM just sent then handles moving on through
                        // checkSpeakingStatus.
                        if (autoNext && examViewModel?.isAnswerVisible() != true) {
                            examViewModel?.onNext()
                        }
                    }
                }
            }, 1000)
        }
    }

    /**
     * Runs every 500 ms through TICK_CHANGE_SPEAKER. While speaking with auto-speak on, even ticks
     * draw black and odd ticks blue: ticks 0, 1, 2 give black, blue, black, a one-second blink
     * cycle. Otherwise it shows a steady speaker icon, or the mute icon when auto-speak is off.
     */
    private fun updateSpeakerIcon() {
        // blinks the speaker icon while speech is playing
        val drawable = if (ExamApplication.getInstance().isSpeaking && ExamSettings2.getInstance().isAutoSpeak) {
            if (tickCount % 2 == 0L) {
                DisplayUtils.getTintedDrawable(context, R.drawable.ic_speaker, R.color.black)
            } else {
                DisplayUtils.getTintedDrawable(context, R.drawable.ic_speaker, R.color.blue_6)
            }
        } else {
            if (ExamSettings2.getInstance().isAutoSpeak) {
                DisplayUtils.getTintedDrawable(context, R.drawable.ic_speaker, R.color.black)
            } else {
                DisplayUtils.getTintedDrawable(context, R.drawable.ic_speaker_mute, R.color.black)
            }
        }
        binding.speakImg.setImageDrawable(drawable)
        tickCount++
        // A tap on the speaker calls this while a tick is queued; the queued one is dropped so
        // only one blink loop runs.
        handler?.removeMessages(TICK_CHANGE_SPEAKER)
        handler?.sendEmptyMessageDelayed(TICK_CHANGE_SPEAKER, 500)
    }

    /**
     * Both confirm dialogs require the context to be an Activity; the cast throws otherwise.
     */
    private fun showMarkAllCorrectConfirm() {
        DialogHelper.createCustomDialog(
            context as Activity, context.getString(R.string.mark_all_correct_confirm),
            false, false, { dialog, which -> onMarkAllConfirmed(dialog, which) }, null
        ).show()
    }

    private fun onMarkAllConfirmed(dialog: DialogInterface, which: Int) {
        markAllCorrect()
    }

    private fun showMarkCorrectConfirm() {
        DialogHelper.createCustomDialog(
            context as Activity, context.getString(R.string.mark_correct_confirm),
            false, false, { dialog, which -> onMarkCorrectConfirmed(dialog, which) }, null
        ).show()
    }

    private fun onMarkCorrectConfirmed(dialog: DialogInterface, which: Int) {
        markCorrect()
    }

    /**
     * Leaves auto-play: cancels the pending auto tick, stops speech, restores the operation bar,
     * and clears answer visibility and exam mode. It also turns auto-speak off in the shared
     * settings.
     */
    private fun stopExam() {
        handler?.removeMessages(TICK_AUTO_EXAM)
        ExamApplication.getInstance().stopSpeaking()
        binding.layoutRead.visibility = GONE
        binding.layoutOpr.visibility = VISIBLE
        examViewModel?.setAnswerVisible(false)
        examViewModel?.setExamMode(false)
        binding.speakImg.visibility = VISIBLE
        ExamSettings2.getInstance().isAutoSpeak = false
        binding.divider.visibility = VISIBLE
    }

    /**
     * Builds the rate menu from the same string array as the button and checks the item for the
     * current 1-based level, if that level is in range.
     */
    private fun showRateMenu() {
        val levels = resources.getStringArray(R.array.rate_level)
        val menu = PopupMenu(context, binding.btnRate)
        for (level in levels) {
            menu.menu.add(level)
        }
        val levelIndex = ExamSettings2.getInstance().ttsRateLevel - 1
        if (levelIndex >= 0 && levelIndex < menu.menu.size()) {
            val menuItem = menu.menu.getItem(levelIndex)
            menuItem.isChecked = true
        }
        menu.setOnMenuItemClickListener { onRateSelected(levels, it) }
        menu.show()
    }

    /**
     * The selected title is matched back to its array position without regard to case, and stored
     * 1-based: picking levels[1] stores level 2. The new rate is applied to speech at once, and
     * the countdown restarts if the answer is showing.
     */
    private fun onRateSelected(levels: Array<String>, menuItem: MenuItem): Boolean {
        binding.btnRate.text = menuItem.title
        var index = 0
        while (index < levels.size && !levels[index].equals(menuItem.title.toString(), ignoreCase = true)) {
            index++
        }
        ExamSettings2.getInstance().ttsRateLevel = index + 1
        ExamApplication.getInstance().applyPreferredSpeechRate()
        if (examViewModel?.isAnswerVisible() == true) restartAutoTimer()
        return false
    }

    /**
     * Enters auto-play review. Answer visibility is set to false before toggleAnswer, so the
     * toggle starts from a known state. Speech is stopped and auto-speak turned off, and the
     * speaker control is hidden.
     */
    private fun switchToReview() {
        binding.layoutRead.visibility = VISIBLE
        binding.layoutOpr.visibility = GONE
        examViewModel?.setAnswerVisible(false)
        examViewModel?.setExamMode(true)
        ExamApplication.getInstance().stopSpeaking()
        examViewModel?.toggleAnswer()
        binding.speakImg.visibility = GONE
        ExamSettings2.getInstance().isAutoSpeak = false
    }

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView as child 0. The page's BaseExamView
     * is read from the item view's tag. The result is null when that position is not laid out yet
     * or the tag is of another type.
     */
    private fun getExamView(): BaseExamView? {
        val currentItem = examViewModel?.getPositionLiveData?.value ?: 0
        val recyclerView = binding.examViewPager.getChildAt(0) as? RecyclerView
        val itemView = recyclerView?.layoutManager?.findViewByPosition(currentItem)
        val result = itemView?.tag as? BaseExamView
        Logger.logVerbose(TAG, "getExamView currentItem=$currentItem exam=$result")
        return result
    }

    private fun toggleResolution() {
        Logger.logInfo(TAG, "onResolution")
        if (binding.layoutResolution.isShown) {
            binding.layoutResolution.visibility = GONE
        } else {
            binding.layoutResolution.visibility = VISIBLE
        }
    }

    /**
     * Flips auto-speak in the shared settings. Turning it on restarts the auto countdown; turning
     * it off stops any current speech. The icon is redrawn at once.
     */
    private fun toggleSpeaker() {
        ExamSettings2.getInstance().isAutoSpeak = !ExamSettings2.getInstance().isAutoSpeak
        if (ExamSettings2.getInstance().isAutoSpeak) {
            restartAutoTimer()
        } else {
            ExamApplication.getInstance().stopSpeaking()
        }
        updateSpeakerIcon()
    }

    /**
     * Resets per-question state on every position change. It clears the navigating flag that
     * onAnswer checks and shows jump only in mode 0 and mark-correct only in mode 2. It re-enables
     * the buttons and, after one second, restarts the auto timer. The cast requires an
     * ExamClientActivity host.
     */
    private fun prepareExam() {
        Logger.logInfo(TAG, "prepareExam")
        examViewModel?.setNavigating(false)
        binding.btnJump.visibility = if (ExamEngine.getInstance().mode == 0) VISIBLE else GONE
        binding.btnMarkCorrect.visibility = if (ExamEngine.getInstance().mode == 2) VISIBLE else GONE
        setButtonsEnabled(true)
        binding.resultImage.visibility = GONE
        val title = ResourceManager.getInstance().getSubjectName()
        (context as ExamClientActivity).setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
        updateProgress()
        handler?.postDelayed({ restartTimerCallback() }, 1000)
        // questionType values 0 to 4 each set a label; any other value leaves the previous label
        // in place.
        when (examViewModel?.questionType) {
            0 -> binding.tvSubType.setText(R.string.single_choice)
            1 -> binding.tvSubType.setText(R.string.multi_choice)
            2 -> binding.tvSubType.setText(R.string.fill_blanks)
            3 -> binding.tvSubType.setText(R.string.q_and_a)
            4 -> binding.tvSubType.setText(R.string.true_false_choice)
        }
    }

    private fun restartTimerCallback() {
        restartAutoTimer()
    }

    private fun showMessageDialog(message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.hint)
        builder.setMessage(message)
        builder.setIcon(android.R.drawable.ic_dialog_info)
        builder.setNegativeButton(R.string.ok) { dialog, which -> onDialogDismiss(dialog, which) }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun onDialogDismiss(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        (context as? ExamClientActivity)?.exitExam()
    }

    /**
     * Builds the score line from ScoreCounter's correct, wrong and percent values. 1 shows the
     * right mark, 0 the wrong mark, and any other value keeps the current image. Text size grows
     * by 3 per font-scale step: fontScale 1 gives 14 and fontScale 2 gives 17.
     */
    private fun showScore(correct: Int) {
        val text = "<font color='gray' size='12'>答对: </font><font color=\"#4caf50\" size='12'>${ScoreCounter.getInstance().correct} </font><font color=\"#A52A2A\" size='12'>答错: </font><font color=\"#bf360c\" size='12'>${ScoreCounter.getInstance().wrong} </font><font color=\"#A52A2A\" size='12'>得分: </font>${ScoreCounter.getInstance().percent}"
        when (correct) {
            1 -> binding.resultImage.setImageResource(R.drawable.right)
            0 -> binding.resultImage.setImageResource(R.drawable.wrong)
            else -> {}
        }
        binding.resultImage.visibility = VISIBLE
        binding.score.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null)
        binding.score.textSize = (14 + (ExamSettings2.getInstance().fontScale.toFloat() - 1) * 3)
    }

    /**
     * Cancels any pending auto tick, refreshes the current page if it is laid out, and schedules
     * TICK_AUTO_EXAM in 5000 ms. That tick reaches checkSpeakingStatus, and the question change it
     * causes leads back here through prepareExam.
     */
    private fun restartAutoTimer() {
        handler?.removeMessages(TICK_AUTO_EXAM)
        val exam = getExamView()
        if (exam == null) {
            Logger.logWarn(TAG, "exam is null")
        }
        exam?.refresh()
        handler?.removeMessages(TICK_AUTO_EXAM)
        handler?.sendEmptyMessageDelayed(TICK_AUTO_EXAM, 5000)
    }

    /**
     * Swipes are reported to the ViewModel through jumpTo. The explanation panel and per-question
     * state are then refreshed for the selected page.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            examViewModel?.jumpTo(position)
            refreshNavigation()
            prepareExam()
        }
    }

    /**
     * The explanation button shows only when the engine has a non-empty explanation for the
     * current item and the mode is not 3. The panel itself is always collapsed on refresh.
     */
    private fun refreshNavigation() {
        val currentItem = binding.examViewPager.currentItem
        if (!TextUtils.isEmpty(ExamEngine.getInstance().getExplanation(currentItem)) && ExamEngine.getInstance().mode != 3) {
            binding.btnResolution.visibility = VISIBLE
            binding.tvResolution.text = ExamEngine.getInstance().getExplanation(currentItem)
        } else {
            binding.btnResolution.visibility = GONE
        }
        binding.layoutResolution.visibility = GONE
    }

    /**
     * The progress bar is 1-based: current 0 of total 10 gives progress 1 and the text 1/10. With
     * total 0, displayCurrent becomes -1, so the counter reads 0/0.
     */
    private fun updateProgress() {
        val current = (examViewModel?.currentPosition() ?: 0)
        val total = examViewModel?.totalCount ?: 0
        binding.progressBar.max = total
        binding.progressBar.progress = current + 1

        // shows 0/0 when there are no topics
        val displayCurrent = if (total == 0) -1 else current
        val text = "<b><font color='black' size='26'>${displayCurrent + 1}</font></b><font color='gray' size='16'>/${total}</font>"
        binding.tvTopicCounter.setText(AttributeUtils.fromHtml(text, HtmlTagHandler()))
    }

    /**
     * Delivers both tick kinds on the main looper. It holds the view only weakly, so queued
     * messages do not keep a detached view alive; a collected view makes the message a no-op.
     */
    private class ViewHandler(view: InExamView) : Handler(Looper.getMainLooper()) {
        private val viewRef = WeakReference(view)
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val view = viewRef.get() ?: return
            when (msg.what) {
                TICK_CHANGE_SPEAKER -> view.updateSpeakerIcon()
                TICK_AUTO_EXAM -> view.checkSpeakingStatus()
            }
        }
    }

    companion object {
        private val TAG = InExamView::class.java.simpleName
        /**
         * The two message codes must stay distinct, because removeMessages cancels by code.
         */
        private const val TICK_CHANGE_SPEAKER = 10000
        private const val TICK_AUTO_EXAM = 10001
    }
}
