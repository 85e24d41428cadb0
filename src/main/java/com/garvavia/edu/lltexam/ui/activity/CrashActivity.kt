/*
 * Shows a crash report taken from the launching intent's crashReport extra and lets the user
 * either send it or kill the process. onCreate stores the extra and queues the dialog on the main
 * dispatcher. The send button builds a FeedbackTask, shows its progress and, one second later,
 * sends the report and passes on the result. ExitCallback receives that result and, on both
 * success and failure, kills the process one second later.
 */
package com.garvavia.edu.lltexam.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.utils.DialogHelper
import com.garvavia.edu.lltexam.utils.DisplayUtils
import app.data.FeedbackTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 崩溃报告Activity
 *
 */
class CrashActivity : Activity() {

    private var mCrashReport: String? = null

    /**
     * Exit callback for handling feedback task result
     */
    class ExitCallback
    /**
     * Constructor for ExitCallback
     * @param handler Handler to use for delayed exit
     */ internal constructor(private val handler: Handler) :
        FeedbackTask.FeedbackListener {

        /**
         * Called when feedback task fails
         */
        override fun onFailure() {
            // 如果发送失败，退出应用
            handler.postDelayed({ killApp() }, 1000)
        }

        /**
         * Called when feedback task succeeds
         */
        override fun onSuccess() {
            // Success and failure end the same way: the process is killed after the same
            // one-second delay on the handler passed in.
            handler.postDelayed({ killApp() }, 1000)
        }

        // Ends the app by killing the current process through its own pid.
        private fun killApp() {
            Process.killProcess(Process.myPid())
            System.exit(1)
        }
    }

    /**
     * 发送错误报告
     *
     * @param activity activity
     */
    private fun sendCrashReport(activity: Activity) {
        // Convert nullable to non-nullable
        val crashReport: String = mCrashReport ?: return

        // With no stored report, the method has already returned above. The version name goes into
        // the feedback title so each report carries the release it came from.
        val version = DisplayUtils.getVersionName(activity)
        // Bound to the calling thread's looper, which must exist or the !! throws; when called
        // from a dialog button, this is the main thread.
        val handler =
            Handler(Looper.myLooper()!!)
        val exitCallback = ExitCallback(handler)

        val taskTitle = "考试通崩溃信息[$version]"
        val task =
            FeedbackTask(activity, exitCallback, taskTitle, "feedback@mail.example", crashReport)
        task.showProgress()

        // The send runs one second after the progress indicator appears, and its boolean outcome
        // is passed to onFeedbackResult.
        handler.postDelayed({
            val isSucc = task.sendFeedback("")
            task.onFeedbackResult(isSucc)
        }, 1000)
    }

    /**
     * 展示错误对话框
     */
    private fun showCrashDialog() {
        val message =
            this.getString(R.string.app_crash_info) + "\n\n" + mCrashReport
        // The positive button, labelled R.string.send, sends the report; the negative button kills
        // the process at once without sending anything.
        DialogHelper.createDialogWithButtonRes(
            this, message, true, true, R.string.send,
            { _: DialogInterface?, _: Int ->
                sendCrashReport(
                    this@CrashActivity
                )
            },
            { _: DialogInterface?, _: Int ->
                Process.killProcess(Process.myPid())
            }).apply {
            setTitle(R.string.crash_title)
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 这里传递的是字符串
        mCrashReport = intent.getStringExtra("crashReport")

        // The dialog is built in a coroutine on the main dispatcher rather than directly in
        // onCreate, so it is shown only after onCreate has returned.
        MainScope().launch(Dispatchers.Main) {
            showCrashDialog()
        }
    }
}
