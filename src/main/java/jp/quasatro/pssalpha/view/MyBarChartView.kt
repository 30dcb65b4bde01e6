/*
 * Draws a fixed-size bar chart of a LabelList. The size is computed once from display metrics in
 * init and reported by onMeasure, while onDraw rereads the density on every pass. onDraw first
 * scans the labels for the largest total. It then draws the grey framed background, the grey total
 * bars, the x labels, the axis values and the rotated axis caption. Only after that does it fill
 * two gradient layers over the bars, the second for correct counts. The data is held by reference
 * from setPlotData and is read only during onDraw.
 */
package jp.quasatro.pssalpha.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import app.ui.progress.LabelList

/**
 * Bar heights follow each label's total, scaled so the largest total fills the chart; a second,
 * greener layer follows the correct count on the same scale.
 */
class MyBarChartView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Fixed view height: 100dp converted to pixels in init, which onMeasure reports whatever the
     * parent's constraints are.
     */
    private val chartHeight: Int
    /**
     * Full display width in pixels, used both as the measured width and to place the chart's right
     * edge.
     */
    private val screenWidth: Int

    init {

        // API30 で getWindowManager().getDefaultDisplay() が使えなくなる対応
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            display.getMetrics(metrics)
        }

        //           |<---- screenWidth ---->|
        //         | +-----------------------+   -
        //dpToPx(5)> |                     * | --|
        //           |           *           |   |
        //           |           *       *   |   |
        //           |       *   *   *   *   | chartHeight(100dp)
        // --------- |   *   *   *   *   *   |   |
        // dpToPx(25)| [*] + --------------- |   --
        // -----------------------------------   -

        this.chartHeight = dpToPx(metrics, 100)
        screenWidth = metrics.widthPixels
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // API30 で getWindowManager().getDefaultDisplay() が使えなくなる対応
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display!!
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }

        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            display.getMetrics(metrics)
        }

        val paint = Paint()
        paint.isAntiAlias = true

        val backgroundRect = Rect()
        backgroundRect.left = dpToPx(metrics, 25)
        // The chart runs from 25dp to 5dp short of the display width, which leaves room on the
        // left for the axis values and the rotated caption.
        backgroundRect.right = screenWidth - dpToPx(metrics, 5)

        // find max bar value
        var maxBarValue = 0
        val data = this.dataSet
        val dataSize = data?.labels?.size ?: 0
        // With no labels, or only zero totals, maxBarValue stays 0 and no bars or top value are
        // drawn.
        for (i in 0 until dataSize) {
            val label = data!!.labels[i]
            if (label.total > maxBarValue) {
                maxBarValue = label.total
            }
        }

        paint.color = Color.rgb(170, 170, 170)
        backgroundRect.top = dpToPx(metrics, 5)
        backgroundRect.bottom = dpToPx(metrics, 90)
        canvas.drawRectCompat(backgroundRect.left, dpToPx(metrics, 5),
                backgroundRect.right, dpToPx(metrics, 90), paint)

        paint.color = Color.WHITE
        // The white rectangle is inset 1px on each side of the grey one, leaving a 1px grey frame.
        canvas.drawRectCompat(backgroundRect.left + 1, dpToPx(metrics, 5) + 1,
                backgroundRect.right - 1, dpToPx(metrics, 90) - 1, paint)

        // Integer division leaves any remainder unused at the right: a 300px wide chart with 7
        // labels gives 42px bars and 6px left over. The fallback of 30 applies only when there are
        // no labels, and then no loop uses it.
        val barWidth = if (dataSize > 0) {
            (backgroundRect.width()) / dataSize // int
        } else {
            30
        }

        val labelTop = dpToPx(metrics, 100)

        // draw bars
        for (i in 0 until dataSize) {
            val label = data!!.labels[i]
            val barColorLeft = Color.rgb(170, 170, 170)

            val left = backgroundRect.left + i * barWidth

            // bar
            if (maxBarValue > 0) {
                paint.color = barColorLeft
                val v = dataSet!!.labels[i].total

                // Heights scale against the frame height. At density 3 the frame runs from 15px to
                // 270px, so its height is 255. With a maximum of 10 and a total of 4, the bar is
                // 25.5 × 4 = 102px and its top lands at 168.
                val barHeight = backgroundRect.height().toFloat() / maxBarValue * v

                // The right edge reaches one pixel into the next slot, so neighbouring grey bars
                // touch without a gap.
                canvas.drawRectCompat(left.toFloat(),
                        (backgroundRect.bottom - barHeight).toInt().toFloat(),
                        (left + barWidth + 1).toFloat(),
                        backgroundRect.bottom.toFloat(), paint)
            }

            // label
            paint.color = Color.BLACK
            paint.textSize = 9.0f * metrics.density
            paint.textAlign = Paint.Align.CENTER
            // Each label is centred under its bar, with the baseline at 100dp, below the frame's
            // 90dp bottom.
            canvas.drawText(label.label, (left + barWidth / 2).toFloat(), labelTop.toFloat(), paint)
        }

        paint.color = Color.BLACK
        paint.textSize = 9.0f * metrics.density
        paint.textAlign = Paint.Align.RIGHT
        // Axis values are right-aligned 3dp left of the chart: "0" sits near the bottom and the
        // maximum near the top of the frame.
        canvas.drawText("0", (backgroundRect.left - dpToPx(metrics, 3)).toFloat(),
                (labelTop - dpToPx(metrics, 3)).toFloat(), paint)
        if (maxBarValue > 0) {
            canvas.drawText("$maxBarValue",
                    (backgroundRect.left - dpToPx(metrics, 3)).toFloat(),
                    (backgroundRect.top + dpToPx(metrics, 3)).toFloat(), paint)
        }

        // ylabel
        canvas.save()
        canvas.translate(
                dpToPx(metrics, 12).toFloat(),
                (backgroundRect.top + backgroundRect.height() / 2).toFloat())
        // Rotating by -90 degrees about the translated point makes the caption read bottom to top,
        // centred on the frame's vertical middle. restore undoes both transforms before the bars
        // are drawn.
        canvas.rotate(-90f)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("問題数", 0f, 0f, paint)
        canvas.restore()

        run {
            // 各バーの皮をかぶせる
            val colors = intArrayOf(Color.WHITE, Color.rgb(204, 255, 204))
            // The shader is set only after all text is drawn, so the text keeps its plain black
            // fill. The shader then stays on the paint for every later shape.
            paint.shader = LinearGradient(
                    0f, 0f,
                    barWidth.toFloat(), 0f,
                    colors[0], colors[1],
                    Shader.TileMode.CLAMP)
            val h = backgroundRect.height()
            for (i in 0 until dataSize) {
                val item = data!!.labels[i]
                // A positive total implies maxBarValue > 0, so the divisions below never divide by
                // zero.
                if (item.total > 0) {
                    val left = backgroundRect.left + i * barWidth + 1

                    // The gradient runs from x 0 to barWidth, so translating to each bar's left
                    // edge gives every bar the same white-to-green fade. Translating back
                    // afterwards keeps the next bar's offset absolute.
                    canvas.translate(left.toFloat(), 0f)
                    // The overlay is inset 1px inside the grey bar on the left, top and bottom,
                    // and ends one pixel short of its right edge, so the grey shows as an outline.
                    canvas.drawRectCompat(0f,
                            ((backgroundRect.bottom - h.toFloat() / maxBarValue * item.total).toInt() + 1).toFloat(),
                            (barWidth - 1).toFloat(),
                            (backgroundRect.bottom - 1).toFloat(), paint)
                    canvas.translate((-left).toFloat(), 0f)
                }
            }
        }

        run {
            // 各バーの皮をかぶせる ongoing
            val colors = intArrayOf(Color.WHITE, Color.rgb(0, 255, 0))
            paint.shader = LinearGradient(
                    0f, 0f,
                    barWidth.toFloat(), 0f,
                    colors[0], colors[1],
                    Shader.TileMode.CLAMP)
            val h = backgroundRect.height()
            for (i in 0 until dataSize) {
                val item = data!!.labels[i]
                // Checks total, not correct, so a label with zero total and a positive correct count
                // gets no overlay.
                if (item.total > 0) {
                    val left = backgroundRect.left + i * barWidth + 1
                    // This uses the same scale as the totals: with the example above, a correct
                    // count of 3 gives 270 - 76.5 = 193.5, truncated to 193. This brighter layer
                    // is drawn after the first one and covers its lower part.
                    val top = (backgroundRect.bottom - h.toFloat() / maxBarValue * item.correct).toInt()

                    canvas.translate(left.toFloat(), 0f)
                    canvas.drawRectCompat(0f,
                            (top + 1).toFloat(),
                            (barWidth - 1).toFloat(),
                            (backgroundRect.bottom - 1).toFloat(), paint)
                    canvas.translate((-left).toFloat(), 0f)
                }
            }
        }
    }

    /**
     * Int overload that converts the coordinates to Float and delegates to the Float version.
     */
    private fun Canvas.drawRectCompat(left: Int, top: Int, right: Int, bottom: Int, paint: Paint) {
        drawRectCompat(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
    }

    private fun Canvas.drawRectCompat(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        drawRect(
                left,
                top,
                right,
                bottom,
                paint
        )
    }

    private fun dpToPx(metrics: DisplayMetrics, dp: Int): Int {
        // Truncates toward zero: 5dp at density 2.625 gives 13.125, so 13px.
        return (dp * metrics.density).toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored, so parents cannot shrink or stretch the view.
        setMeasuredDimension(screenWidth, chartHeight)
    }

    /**
     * Null until setPlotData is called; until then onDraw draws only the empty frame, the "0" and
     * the caption.
     */
    private var dataSet: LabelList? = null

    fun setPlotData(dataSet: LabelList) {
        // Only stores the reference; nothing here requests a redraw, so the data appears on the
        // next draw pass.
        this.dataSet = dataSet
    }
}
