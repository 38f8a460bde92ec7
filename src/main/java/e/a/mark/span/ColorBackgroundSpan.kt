/*
 * Fills the mark's rect with a fixed color, widened by 2 dp on each side and trimmed at the
 * bottom, then restores the paint's original color.
 */
package e.a.mark.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Spanned
import app.ui.theme.ThemeHelper
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import kotlin.math.roundToInt

internal class ColorBackgroundSpan(private val color: Int) : AlignedBackgroundSpan() {

    override fun drawBackgroundRect(
        canvas: Canvas,
        paint: Paint,
        text: Spanned,
        start: Int, end: Int,
        rect: Rect,
        baseline: Int,
    ) {
        val oldColor = paint.color
        paint.color = color

        val metrics = paint.fontMetrics
        val textHeight = metrics.descent - metrics.ascent
        // One third of the spare height, e.g. rect height 60 and text height 45 give 5, so the
        // bottom is raised by 10.
        val startOffset = ((rect.height() - textHeight) / 3).roundToInt()
        val hPadding = ThemeHelper.instance.dpToPx(2).toInt()

        AnkoLogger("xxxxxx").info { startOffset.toString() + " " + hPadding }

        canvas.drawRect(Rect(rect.left - hPadding, rect.top,
            rect.right + hPadding, rect.bottom - startOffset * 2), paint)

        paint.color = oldColor
    }
}
