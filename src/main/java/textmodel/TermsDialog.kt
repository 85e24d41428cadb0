/*
 * Terms dialog that shows its added texts in a list above links to the terms and privacy URLs.
 * show checks a stored preference first: once the user has agreed, it calls onAgree(false) without
 * building the dialog. Otherwise agreeing stores the flag and calls onAgree(true), and declining
 * only calls onCancel.
 */
package textmodel

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 服务条款对话框：列出条款和两个链接。同意后记住，以后再显示时直接按已同意处理。
 */
class TermsDialog(
    private val context: Context,
    private val termsUrl: String,
    private val privacyUrl: String
) {
    interface TermsDialogListener {
        fun onAgree(isFirst: Boolean)
        fun onCancel()
    }

    private val texts = ArrayList<String>()
    private var listener: TermsDialogListener? = null

    fun addText(text: String) {
        texts.add(text)
    }

    fun setListener(listener: TermsDialogListener) {
        this.listener = listener
    }

    fun show() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean(KEY_AGREED, false)) {
            listener?.onAgree(false)
            return
        }

        val termsList = RecyclerView(context)
        termsList.layoutManager = LinearLayoutManager(context)
        termsList.adapter = TermsAdapter(Color.DKGRAY).apply { setItems(texts) }

        val links = TextView(context)
        // Both URLs go straight into the anchor markup.
        links.text = HtmlCompat.fromHtml(
            "<a href=\"$termsUrl\">《服务条款》</a> <a href=\"$privacyUrl\">《隐私政策》</a>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // LinkMovementMethod makes the anchors clickable.
        links.movementMethod = LinkMovementMethod.getInstance()

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels.
        content.setPadding(48, 24, 48, 0)
        content.addView(termsList)
        content.addView(links)

        // Not cancelable, so only the two buttons close it; declining stores nothing, so the
        // dialog appears again on the next show.
        AlertDialog.Builder(context)
            .setTitle("服务条款和隐私政策")
            .setView(content)
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ ->
                preferences.edit().putBoolean(KEY_AGREED, true).apply()
                // The flag was stored just before this call, so a later show skips the dialog.
                listener?.onAgree(true)
            }
            .setNegativeButton("不同意") { _, _ -> listener?.onCancel() }
            .show()
    }

    companion object {
        /**
         * Key in the default shared preferences that records agreement.
         */
        private const val KEY_AGREED = "terms_agreed"
    }
}
