/*
 * Shows a feedback form as a dialog and checks its fields in order: subject, then email, then
 * content. When all checks pass, it sends the content as HTML, with log text and device info
 * appended, through a FeedbackTask. The EditText references are set in onCreateView and read later
 * by submitFeedback, so submitting depends on the view having been created. onStart widens the
 * dialog window to the display width, and the dialog closes itself only when the task reports
 * success.
 */
package app.dictation.ui

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.data.FeedbackTask
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger

class FeedbackDialogFragment : DialogFragment() {

    private var subjectEdit: EditText? = null
    private var emailEdit: EditText? = null
    private var contentEdit: EditText? = null
    private var draftContent: String? = null
    private var savedContent: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.feed_back, container, false)
        subjectEdit = view.findViewById(R.id.et_subject)
        emailEdit = view.findViewById(R.id.et_emailaddr)
        contentEdit = view.findViewById(R.id.et_content)
        contentEdit?.setText(draftContent)
        savedContent = contentEdit?.text.toString()

        val feedbackButton = view.findViewById<Button>(R.id.btn_feedback)
        feedbackButton.setOnClickListener { onFeedbackClick(it) }

        val faqView = view.findViewById<TextView>(R.id.tv_faq)
        faqView.setOnClickListener { onFaqClick(it) }

        return view
    }

    override fun onStart() {
        super.onStart()

        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)

        // stretch the dialog to the full screen width, keeping its height
        val params = dialog?.window?.attributes
        if (params != null) {
            // Only the width changes; the height is copied back from the window's current
            // attributes.
            dialog?.window?.setLayout(metrics.widthPixels, params.height)
        }
    }

    private fun onFaqClick(v: View?) {
        openFaq()
    }

    private fun onFeedbackClick(v: View?) {
        submitFeedback()
    }

    private fun openFaq() {
        DisplayUtils.openUrl(requireActivity(), "http://wap.example/kstfaq/")
    }

    private fun submitFeedback() {
        // Trimming with it <= ' ' strips spaces and every control character at both ends, so "\t
        // Hi \n" becomes "Hi".
        val subject = subjectEdit?.text.toString().trim { it <= ' ' }
        // Each failed check shows a toast, focuses the field at fault and returns, so only the
        // first problem found is reported.
        if (TextUtils.isEmpty(subject)) {
            DisplayUtils.showToast(activity, "标题不能为空!")
            subjectEdit?.requestFocus()
            return
        }

        val email = emailEdit?.text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(email)) {
            DisplayUtils.showToast(activity, "邮箱不能为空!")
            emailEdit!!.requestFocus()
            return
        } else if (!DisplayUtils.isValidEmail(email)) {
            DisplayUtils.showToast(activity, "邮箱格式不正确!")
            emailEdit?.requestFocus()
            return
        }

        // The length check counts the typed characters, not the paragraph markup Html.toHtml
        // wraps them in.
        val content = Html.toHtml(contentEdit?.text)
        if (TextUtils.isEmpty(content)) {
            DisplayUtils.showToast(activity, "内容不能为空!")
            contentEdit?.requestFocus()
            return
        } else if (contentEdit!!.text.length < 5) {
            DisplayUtils.showToast(activity, "内容不能少于5个字!")
            contentEdit?.requestFocus()
            return
        }

        // The parts are joined with HTML line breaks in this order: the typed content, then the
        // log text, then the device info.
        val feedbackContent =
            content + "<br/>" + Logger.getLogText() + "<br/>" + DisplayUtils.buildDeviceInfo(activity)

        // The subject is sent with a fixed bracketed prefix in front of the user's text.
        sendFeedback("[考试通]$subject", email, feedbackContent)
    }

    private fun sendFeedback(subject: String, email: String, content: String) {
        // On failure the listener does nothing, so the dialog stays open; on success it dismisses
        // itself.
        val task = FeedbackTask(activity, object : FeedbackTask.FeedbackListener {
            override fun onFailure() {
            }

            override fun onSuccess() {
                dismiss()
            }
        }, subject, email, content)
        // The subject, email and content reach the task through its constructor; execute gets only
        // a single empty string.
        task.execute("")
    }

    /**
     * create returns a new instance that takes no arguments.
     */
    companion object Factory {
        fun create(): FeedbackDialogFragment {
            return FeedbackDialogFragment()
        }
    }
}
