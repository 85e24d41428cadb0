/*
 * Implements a scratch card: a grey mask bitmap covers text drawn in the middle of the view, and
 * finger strokes erase the mask. setupScratch prepares the paints and path, refills the mask and
 * starts a checker thread. Touch events then build a path that is drawn onto the mask with a
 * clearing paint. The checker polls the mask, and once more than 30% of its pixels are transparent
 * it marks the card finished, triggers a redraw without the mask and notifies the listener. Until
 * setupScratch runs, scratching is false, so onDraw and onTouchEvent never touch the lateinit
 * paints and path.
 */
package com.garvavia.edu.lltexam.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.garvavia.edu.lltexam.utils.DisplayUtils
import com.garvavia.edu.lltexam.utils.Logger

/**
 *  刮刮卡
 */
class ScratchCardView : View {
    /**
     * onScratched is called from the checker thread, not the UI thread.
     */
    interface ScratchCompleteListener {
        fun onScratched()
    }

    private var text: String? = null
    private lateinit var path: Path
    /**
     * Minimum movement, in pixels along either axis, before touchMove adds a segment.
     */
    private var touchTolerance = 0f
    private var lastX = 0f
    private var lastY = 0f
    private lateinit var textPaint: Paint
    private lateinit var erasePaint: Paint
    private lateinit var maskBitmap: Bitmap
    private lateinit var maskCanvas: Canvas
    private var scratching = false
    private var maskWidth = 0
    private var maskHeight = 0
    /**
     * Once true, onDraw stops drawing the mask and the checker loop ends.
     */
    private var finished = false
    // The one checker thread that runs; a new card or detaching from the window ends the old one.
    @Volatile private var checker: Thread? = null
    private val center = Point()
    private var listener: ScratchCompleteListener? = null
    private val TEXT_SIZE = 120

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initBitmap(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        initBitmap(context)
    }

    /**
     * The mask is 80% of the screen width at a 16:9 ratio; on a 1080 px wide screen that is 864 by
     * 486 (864 * 9 / 16, integer division). onMeasure reports this same size.
     */
    private fun initBitmap(context: Context) {
        val w = (DisplayUtils.getScreenWidth(context) * 0.8).toInt()
        maskWidth = w
        maskHeight = w * 9 / 16
        maskBitmap = Bitmap.createBitmap(w, maskHeight, Bitmap.Config.ARGB_8888)
        maskBitmap.eraseColor(Color.parseColor("#C0C0C0"))
        maskCanvas = Canvas(maskBitmap)
        maskWidth = maskBitmap.width
        maskHeight = maskBitmap.height
    }

    /**
     * Centres the lines vertically around center.y: each line takes bottom minus top of the font,
     * textY is the baseline offset of the last line, and each earlier line sits one step higher.
     * With two lines, top -100, bottom 25, ascent -90 and descent 20, step is 125 and textY is
     * (125 + 110) / 2 - 25 = 92.5, so the baselines fall at center.y - 32.5 and center.y + 92.5.
     */
    private fun drawLines(lines: Array<String>, p: Paint, canvas: Canvas, center: Point, align: Align) {
        val length = lines.size
        p.textAlign = align

        val fm = p.fontMetrics
        val top = fm.top
        val bill = fm.bottom

        val distance = -top + bill// 字体竖直高度

        // step为每行文字的高度
        val step = distance

        // 文字绘制起点的y坐标
        val textY = ((length - 1) * distance + (-fm.ascent + fm.descent)) / 2 - bill

        // 绘制每行文字
        for (i in 0..<length) {
            canvas.drawText("${lines[i]}", center.x.toFloat(), center.y + (-(length - i - 1) * step + textY), p)
        }
    }


    /**
     * Starts each stroke with an empty path; earlier strokes are already drawn into the mask.
     */
    private fun touchDown(x: Float, y: Float) {
        path.reset()
        path.moveTo(x, y)
        lastX = x
        lastY = y
    }

    /**
     * Moves under the tolerance on both axes are dropped; with tolerance 4, going from (10,10) to
     * (12,13) adds nothing. Otherwise a quadratic curve to the midpoint, with the last point as
     * control, smooths the stroke.
     */
    private fun touchMove(x: Float, y: Float) {
        val dx = Math.abs(x - lastX)
        val dy = Math.abs(y - lastY)
        if (dx >= touchTolerance || dy >= touchTolerance) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            lastX = x
            lastY = y
        }
    }

    /**
     * Commits the finished stroke to the mask, then clears the path so later frames do not redraw
     * it.
     */
    private fun touchUp(x: Float, y: Float) {
        path.lineTo(x, y)
        maskCanvas.drawPath(path, erasePaint)
        path.reset()
    }

    fun setListener(q: ScratchCompleteListener?) {
        listener = q
    }

    /**
     * Can be called again to reset the card: it refills the mask, clears finished and starts a new
     * checker. Assigning the new thread to checker makes the previous thread fail its identity
     * check and stop on its next pass.
     */
    fun setupScratch(strokeWidth: Int, tolerance: Float, text: String?) {
        this.text = text
        touchTolerance = tolerance

        erasePaint = Paint()
        erasePaint.setColor(Color.BLACK)
        // CLEAR makes stroked mask pixels fully transparent, the value 0 that the checker counts.
        erasePaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
        erasePaint.setAntiAlias(true)
        erasePaint.setDither(true)
        erasePaint.setStyle(Paint.Style.STROKE)
        erasePaint.setStrokeJoin(Paint.Join.ROUND)
        erasePaint.setStrokeCap(Paint.Cap.ROUND)
        erasePaint.strokeWidth = strokeWidth.toFloat()

        textPaint = Paint()
        textPaint.setColor(Color.BLACK)
        textPaint.setStyle(Paint.Style.STROKE)
        textPaint.textSize = TEXT_SIZE.toFloat()

        path = Path()

        scratching = true
        finished = false
        maskBitmap.eraseColor(Color.parseColor("#C0C0C0"))

        Thread(this.mScratchChecker).also { checker = it }.start()

        invalidate()
    }

    /**
     * Draws white, then the text, then the mask on top unless finished, so the text shows only
     * where strokes have cleared the mask.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (scratching) {
            canvas.drawColor(Color.WHITE)
            val lines = text.orEmpty().split("\n").toTypedArray()
            val length = lines.getOrElse(1) { "" }.length
            center.x = maskWidth / 2
            center.y = maskHeight / 2
            drawLines(lines, textPaint, canvas, center, Align.CENTER)
            // The path in progress is drawn into the mask on each frame, so the erasure appears
            // while the finger moves and not only on touchUp.
            maskCanvas.drawPath(path, erasePaint)
            if (!finished) {
                canvas.drawBitmap(maskBitmap, 0f, 0f, null)
            }
        }
    }

    /**
     * Clearing checker stops the running thread at its next loop check.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        checker = null
    }

    /**
     * Ignores the parent's constraints and always uses the mask size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(maskWidth, maskHeight)
    }

    /**
     * Every 100 ms it scans every mask pixel. The threshold check is clearedCount * 100 / total >
     * 30, so for an 864 by 486 mask (419904 pixels) at least 125972 cleared pixels are needed.
     */
    private val mScratchChecker = Runnable {
        while (!finished && Thread.currentThread() === checker) {
            SystemClock.sleep(100)
            val total = maskWidth * maskHeight
            // Counted afresh on each pass, so every check measures the current mask.
            var clearedCount = 0

            for (ix in 0..<maskWidth) {
                for (iy in 0..<maskHeight) {
                    val color = maskBitmap.getPixel(ix, iy)
                    if (color == 0) {
                        clearedCount++
                    }
                }
            }
            if (clearedCount * 100 / total.toFloat() > 30) {
                finished = true
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate()
                if (listener != null) {
                    listener!!.onScratched()
                }
            }
        }
    }

    /**
     * Consumes every event; before setupScratch it does nothing else.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!scratching) {
            return true
        }
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDown(x, y)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                touchMove(x, y)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                touchUp(x, y)
                invalidate()
                // ACTION_UP counts as a click, and performClick is overridden to log it.
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        Logger.logError(ScratchCardView::class.java.simpleName, "performClick")
        return super.performClick()
    }
}
