/*
 * Text view for fill-in questions that turns each fill tag in the given text into a blank marked
 * by a span and draws an underline beneath each blank. An input filter rejects any edit not wholly
 * inside one blank, and setText switches the filter off while it installs its own text. fillTexts
 * reads the blanks back in text order with the padding stripped.
 */
package com.garvavia.edu.lltexam.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ArrowKeyMovementMethod
import android.text.method.MovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 填空题的题目：文本中的每个 <fill> 显示成一个带下划线的空，只有空里的内容可以编辑。
 */
class FillTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /** 标记一个空的范围 */
    private class BlankSpan

    /**
     * True only while setText passes its own text to the parent, so the filter does not reject it.
     */
    private var settingText = false
    private val underlinePaint = Paint().apply { strokeWidth = 2f }

    init {
        // 只接受落在某个空之内的修改
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (settingText || blankAt(dest, dstart, dend) != null) null else dest.subSequence(dstart, dend)
        })
    }

    /** 按顺序返回每个空里填写的内容 */
    val fillTexts: List<String>
        get() {
            val content = text as? Spanned ?: return emptyList()
            // getSpans gives no text order, so the blanks are sorted by start offset; an untouched
            // blank yields an empty string.
            return content.getSpans(0, content.length, BlankSpan::class.java)
                .sortedBy { content.getSpanStart(it) }
                .map { content.subSequence(content.getSpanStart(it), content.getSpanEnd(it)).toString().replace(PLACEHOLDER, "").trim() }
        }

    /**
     * Makes the view hold an Editable buffer so the blanks can be typed into.
     */
    override fun getDefaultEditable(): Boolean = true

    override fun getDefaultMovementMethod(): MovementMethod = ArrowKeyMovementMethod.getInstance()

    override fun setText(text: CharSequence?, type: BufferType?) {
        val builder = SpannableStringBuilder()
        val blanks = ArrayList<Int>()
        // e.g. "a<fill>b" splits into "a" and "b", giving "a", four placeholders at offsets 1 to
        // 5, then "b".
        val parts = (text ?: "").toString().split(FILL_TAG)
        for ((i, part) in parts.withIndex()) {
            builder.append(part)
            if (i < parts.size - 1) {
                blanks.add(builder.length)
                builder.append(PLACEHOLDER.repeat(4))
            }
        }
        // set after the text is complete, so appending does not stretch an inclusive span
        for (start in blanks) {
            // Inclusive ends let text typed at either edge of a blank join the blank.
            builder.setSpan(BlankSpan(), start, start + 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        settingText = true
        super.setText(builder, BufferType.EDITABLE)
        settingText = false
    }

    fun setUnderlineColor(color: Int) {
        // 只取 RGB，下划线总是不透明
        underlinePaint.color = color or OPAQUE
        invalidate()
    }

    fun setEditable(editable: Boolean) {
        isFocusable = editable
        isFocusableInTouchMode = editable
        isCursorVisible = editable
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val content = text as? Spanned ?: return
        val layout = layout ?: return
        for (span in content.getSpans(0, content.length, BlankSpan::class.java)) {
            val start = content.getSpanStart(span)
            val end = content.getSpanEnd(span)
            val firstLine = layout.getLineForOffset(start)
            // A blank that wraps is underlined on each line it covers, from its start to the
            // line's right edge, then from each later line's start up to its end.
            val lastLine = layout.getLineForOffset(end)
            for (line in firstLine..lastLine) {
                val left = if (line == firstLine) layout.getPrimaryHorizontal(start) else layout.getLineLeft(line)
                val right = if (line == lastLine) layout.getPrimaryHorizontal(end) else layout.getLineRight(line)
                // The line sits 4 pixels below the baseline, shifted by padding into view
                // coordinates.
                val y = (layout.getLineBaseline(line) + totalPaddingTop + 4).toFloat()
                canvas.drawLine(left + totalPaddingLeft, y, right + totalPaddingLeft, y, underlinePaint)
            }
        }
    }

    private fun blankAt(content: Spanned, start: Int, end: Int): BlankSpan? {
        // The whole edited range must lie in one blank: with a blank at 1 to 5, typing at 5 is
        // kept but deleting 4 to 6 is rejected.
        return content.getSpans(start, end, BlankSpan::class.java).firstOrNull {
            content.getSpanStart(it) <= start && end <= content.getSpanEnd(it)
        }
    }

    companion object {
        private const val FILL_TAG = "<fill>"
        /**
         * A full-width space pads each blank so it has width before anything is typed.
         */
        private const val PLACEHOLDER = "\u3000"
        private const val OPAQUE = 0xFF000000.toInt()
    }
}
