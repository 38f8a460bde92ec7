/*
 * An ImageSpan that holds its drawable through a weak reference and positions it against the
 * font's line metrics. getSize reports the drawable's right bound as the width and sets the
 * metrics so that the image sits wholly above the baseline. Draw then translates the canvas
 * vertically by an amount chosen per alignment.
 */
package e.a.mark.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

internal class CachedImageSpan(
    drawable: Drawable,
    source: String,
    verticalAlignment: Int,
) : ImageSpan(drawable, source, verticalAlignment) {

    /**
     * Returns the cached drawable while it is still reachable; otherwise it reads ImageSpan's
     * drawable and caches it again.
     */
    private fun getCachedDrawable(): Drawable {
        return cachedDrawable?.get() ?: drawable.also {
            cachedDrawable = WeakReference(it)
        }
    }

    private var cachedDrawable: WeakReference<Drawable>? = null

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int, end: Int,
        x: Float,
        top: Int, y: Int, bottom: Int,
        paint: Paint,
    ) {
        val drawable = getCachedDrawable()
        canvas.save()

        // Half the font spacing, e.g. spacing 40 gives 20.
        val extraSpace = (0.5 * paint.fontSpacing).toInt()

        val transY = when (mVerticalAlignment) {
            ALIGN_BOTTOM -> {
                bottom - drawable.bounds.bottom
            }
            ALIGN_CENTER -> {
                val height = paint.fontMetricsInt.run {
                    this.bottom - this.top
                }
                // Example: bottom 100, extra 20, drawable bottom 30, font height 40; since 40 >=
                // 10, the result is 100 − 20 − 15 − 20 = 45.
                if (height >= drawable.bounds.bottom - extraSpace) {
                    bottom - extraSpace - drawable.bounds.bottom / 2 - height / 2
                } else {
                    bottom - drawable.bounds.bottom - extraSpace
                }
            }
            else -> {
                bottom - drawable.bounds.bottom - paint.fontMetricsInt.descent
            }
        }

        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int, end: Int,
        fmi: Paint.FontMetricsInt?,
    ): Int {
        val drawable: Drawable = getCachedDrawable()
        val rect = drawable.bounds
        if (fmi != null) {
            // The line's ascent becomes minus the drawable's height and its descent becomes zero.
            fmi.ascent = -rect.bottom
            fmi.descent = 0

            fmi.top = fmi.ascent
            fmi.bottom = 0
        }
        return rect.right
    }
}
