/*
 * Draws eight rounded bars whose heights are randomised every 100 ms while live, giving a
 * meter-like flicker. start posts a runnable on the view's own message queue, and each run refills
 * level, invalidates and reposts itself. onDraw turns each level into a bar height above a fixed
 * floor. stop removes the runnable, zeroes the levels and redraws the bars grey.
 */
package il.lansafen.kesher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.random.Random

/** Self-animating VU meter: random bar heights tinted with the given colour. */
class VuView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var live = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val bars = 8
    private val level = FloatArray(bars)
    private var colour = Color.parseColor("#48525E")

    private val step = object : Runnable {
        override fun run() {
            for (i in 0 until bars) {
                // taper toward the edges + jitter so it runs like a meter
                val taper = 1f - (kotlin.math.abs(i - (bars - 1) / 2f) / bars)
                // A level ranges from 0.18 up to 0.18+0.82×taper, so it never exceeds 1.
                level[i] = 0.18f + (Random.nextFloat() * 0.82f * taper)
            }
            invalidate(); postDelayed(this, 100)
        }
    }

    /**
     * The live check stops a repeated start from posting a second self-repeating runnable; a
     * repeated call only changes the colour.
     */
    fun start(c: Int) { colour = c; if (!live) { live = true; post(step) } }
    fun stop() { live = false; removeCallbacks(step); level.fill(0f); invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val gap = w / (bars * 3f)          // gap between bars
        // For example, width 240 gives gap 10 and bar width (240-70)/8 = 21.25, so the bars
        // exactly fill the width.
        val bw = (w - gap * (bars - 1)) / bars
        val floor = h * 0.34f
        paint.color = if (live) colour else Color.parseColor("#48525E")
        for (i in 0 until bars) {
            // A level of 0 still draws a 34% stub, which is what a stopped meter shows.
            val bh = floor + (h - floor) * level[i]
            val x = i * (bw + gap)
            rect.set(x, h - bh, x + bw, h)
            canvas.drawRoundRect(rect, bw / 3f, bw / 3f, paint)
        }
    }
}
