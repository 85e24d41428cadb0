/*
 * Shows one exam question: it holds the session, the question index and the root view, and loads
 * the question's picture from the shared ExamEngine. bindView must run before the image helpers,
 * because it attaches the image view and its tap handler; until then every image call does
 * nothing. Tapping the picture switches it between 128dp wide and the root's full width, keeping
 * its aspect ratio. Subclasses decide whether the question is answerable and how to refresh.
 */
package com.garvavia.edu.lltexam.ui.view

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import app.data.ExamEngine
import app.data.ExamSettings2
import com.garvavia.edu.lltexam.R
import com.garvavia.edu.lltexam.app.ExamApplication
import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity
import com.garvavia.edu.lltexam.utils.DisplayUtils

abstract class BaseExamView(
    private var session: ExamViewModel?,
    private var index: Int,
    private var mExamRoot: View
) {

    interface Listener {
        fun onTriggered()
    }

    private var selected = false
    var text = ""
    private var imageView: ImageView? = null
    private var listener: Listener? = null

    protected fun getIndex(): Int {
        return index
    }

    protected fun getSession(): ExamViewModel? {
        return session
    }

    protected fun getRootView(): View {
        return mExamRoot
    }

    abstract fun isAnswerable(): Boolean

    abstract fun refresh()

    open fun showImage() {
        val img = ExamEngine.getInstance().getBitmap(index)
        if (img != null) {
            imageView?.visibility = View.VISIBLE
            imageView?.setImageBitmap(img)
            fitImageToWidth()
        } else {
            imageView?.visibility = View.GONE
        }
    }

    // Toggles the image between its small size and the full width of the root view
    private fun resizeImage() {
        val intWidth = DisplayUtils.dpToPx(mExamRoot.context, 128f)
        val drawable = imageView?.drawable
        // With no drawable, both sizes fall back to 1, so the height equals the width and there is
        // no division by zero.
        val width = drawable?.intrinsicWidth ?: 1
        val height = drawable?.intrinsicHeight ?: 1
        val lp = imageView?.layoutParams
        // The width on screen picks the direction: exactly 128dp in pixels counts as small and
        // grows, while any other width, even 0 before layout, shrinks back to 128dp.
        if (imageView?.width == intWidth) {
            lp?.width = mExamRoot.width
            lp?.height = mExamRoot.width * height / width
            imageView?.layoutParams = lp
        } else {
            lp?.width = intWidth
            lp?.height = intWidth * height / width
            imageView?.layoutParams = lp
        }
    }

    open fun bindView(rootView: View) {
        mExamRoot = rootView
        imageView = rootView.findViewById(R.id.test_image)
        imageView?.setOnClickListener { resizeImage() }

        fitImageToWidth()
    }

    private fun fitImageToWidth() {
        val intWidth = DisplayUtils.dpToPx(mExamRoot.context, 128f)
        val drawable = imageView?.drawable ?: return
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        val lp = imageView?.layoutParams
        lp?.width = intWidth
        // Integer math keeps the aspect ratio; at density 2, 128dp is 256px, so a 400x300 image
        // gets 256*300/400 = 192px.
        lp?.height = intWidth * height / width
        imageView?.layoutParams = lp
    }

    open fun getImageState(): Int {
        // Returns 1 when the correct-answer mask has two or more set bits, otherwise 4 for a
        // true/false question, else 0; for example, mask 5 (binary 101) counts 1, 0, 1, reaches 2
        // and returns 1.
        var mask = ExamEngine.getInstance().getCorrectAnswer(index)
        var bitCount = 0
        // Count the set bits, stopping once more than one is found
        while (mask != 0) {
            if (bitCount > 1) break
            bitCount += mask % 2
            mask /= 2
        }
        if (bitCount > 1) return 1
        if (ExamEngine.getInstance().isTrueFalseAt(index)) return 4
        return 0
    }

    val contextCompat: Context
        get() {
            // Falls back to the application context when the root view has no context.
            return mExamRoot.context ?: ExamApplication.getInstance()
        }

    @Suppress("DEPRECATION")
    open fun showMessage(msg: String) {
        val ab = AlertDialog.Builder(contextCompat)
        ab.setTitle(R.string.hint)
        ab.setMessage(msg)
        ab.setIcon(android.R.drawable.ic_dialog_info)
        // The dialog can't be cancelled, so this button is the only way to close it, and it also
        // ends the exam through the host activity.
        ab.setNegativeButton(R.string.ok) { di: DialogInterface, _: Int ->
            di.dismiss()
            (contextCompat as ExamClientActivity).exitExam()
        }
        ab.setCancelable(false)
        ab.create().show()
    }

    val fontSize: Float
        get() {
            val scale = ExamSettings2.getInstance().fontScale.toInt()
            // Each font-scale step adds 5 to a base of 16 at scale 1, so scale 3 gives 26; scale 0
            // would give 11 and is raised to 14.
            val size = (scale - 1) * 5f + 16f
            return if (size < 14) 14f else size
        }

    var isSelected: Boolean
        get() = selected
        set(v) {
            selected = v
        }

    fun getStatus(): Int {
        // Returns 1 only when answers are visible and exam mode is on; a null session gives 0.
        return if (session?.isAnswerVisible() == true && session?.isExamMode() == true) 1 else 0
    }

    fun notifyListener() {
        listener?.onTriggered()
    }

    fun isChecked(): Boolean {
        return isSelected
    }

    fun setListener(l: Listener) {
        listener = l
    }

    fun stripNonAlphanumeric(input: String): String {
        // Keeps only Han characters, ASCII letters and digits, so "A-1 题!" becomes "A1题".
        return input.replace("[^\\p{Script=Han}a-zA-Z0-9]".toRegex(), "")
    }

    companion object
}
