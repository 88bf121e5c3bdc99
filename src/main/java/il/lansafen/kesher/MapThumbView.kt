package il.lansafen.kesher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Map thumbnail: draws [picture] scaled to the view when set, otherwise a fallback sketch.
 */
class MapThumbView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /** The picture to draw; null shows the fallback sketch. */
    var picture: Bitmap? = null
        set(v) { field = v; invalidate() }

    /**
     * One Paint is shared by every shape, so style and colour are set again before each use.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pin = Path()

    // Fallback drawing: dots as (x, y) fractions of the view plus their colour.
    private val units = listOf(Triple(0.22f, 0.30f, "#F5C518"), Triple(0.52f, 0.26f, "#E23B3B"),
        Triple(0.30f, 0.62f, "#3FA9FF"), Triple(0.66f, 0.70f, "#3DDC84"))

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val pic = picture
        if (pic != null) { // the picture, scaled to fill the view
            // The whole bitmap is stretched to the whole view, so aspect ratio is not kept.
            canvas.drawBitmap(pic, Rect(0, 0, pic.width, pic.height), RectF(0f, 0f, w, h), p)
            return
        }
        // ground
        p.style = Paint.Style.FILL; p.color = Color.parseColor("#E7E1D5")
        canvas.drawRect(0f, 0f, w, h, p)
        // faint grid
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = Color.parseColor("#14000000")
        // Interior lines at fifths, with no edge lines: at w = 500, lines fall at 100, 200, 300,
        // 400.
        var x = w / 5f; while (x < w) { canvas.drawLine(x, 0f, x, h, p); x += w / 5f }
        var y = h / 5f; while (y < h) { canvas.drawLine(0f, y, w, y, p); y += h / 5f }
        p.style = Paint.Style.FILL
        // dots with a light halo
        for ((fx, fy, col) in units) {
            // Sizes follow height: at h = 200, dot radius is 17 and the halo radius is 23.
            val cx = fx * w; val cy = fy * h; val r = h * 0.085f
            p.color = Color.parseColor("#D9FFFFFF"); canvas.drawCircle(cx, cy, r + h * 0.03f, p)
            p.color = Color.parseColor(col); canvas.drawCircle(cx, cy, r, p)
        }
        // a map pin
        val px = w * 0.80f; val py = h * 0.36f; val ps = h * 0.30f
        p.color = Color.parseColor("#CC3322")
        // The tip sits at (px, py); the triangle widens upward toward the head.
        pin.reset(); pin.moveTo(px, py)
        pin.lineTo(px - ps * 0.34f, py - ps * 0.62f); pin.lineTo(px + ps * 0.34f, py - ps * 0.62f)
        pin.close(); canvas.drawPath(pin, p)
        // The head circle is centred 0.72·ps above the tip with radius 0.32·ps, overlapping the
        // triangle's top.
        canvas.drawCircle(px, py - ps * 0.72f, ps * 0.32f, p)
    }
}
