/*
 * Draws a thin stroked line across the rect that AlignedBackgroundSpan computes for the mark, at
 * the baseline plus the font's descent. It logs the baseline and font metrics on each call.
 */
package e.a.mark.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.text.Spanned
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import kotlin.math.roundToInt

internal class BaselineSpan : AlignedBackgroundSpan(), AnkoLogger {

    override fun drawBackgroundRect(
        canvas: Canvas,
        paint: Paint,
        text: Spanned,
        start: Int,
        end: Int,
        rect: Rect,
        baseline: Int,
    ) {
        val metrics = paint.fontMetrics

        info {
            StringBuilder()
                .append("base line at ")
                .append(baseline)
                .append(", font size is ")
                .append(paint.textSize)
                .append(", metrics top ")
                .append(metrics.top)
                .append(", metrics bottom ")
                .append(metrics.bottom)
                .append(' ')
                .append(metrics.descent)
                .toString()
        }

        // Rounds to a whole pixel, e.g. baseline 100 with descent 8.4 gives 108.
        val linePos = (baseline + metrics.descent).roundToInt().toFloat()

        // Works on a copy, so the stroke style and width do not leak into the paint used for text,
        // while the color is inherited.
        val linePaint = Paint(paint)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1f
        linePaint.isAntiAlias = true
        linePaint.isDither = true

        val path = Path()
        path.moveTo(rect.left.toFloat(), linePos)
        path.lineTo(rect.right.toFloat(), linePos)

        canvas.drawPath(path, linePaint)
    }

}
