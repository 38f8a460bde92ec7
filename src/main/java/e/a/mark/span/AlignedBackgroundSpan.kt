/*
 * Draws a background under the part of each laid-out line that the stub span covers, and leaves
 * the actual painting to subclasses. For each line passed to drawBackground, the stub's range is
 * clipped to that line. The left edge comes from the leading margins plus, when centered, half the
 * spare width. Widths before and inside the mark are then measured run by run and turned into a
 * Rect for drawBackgroundRect. The stub must be set before the first draw, and updateCentered must
 * be called with the hosting TextView before centered lines get their offset.
 */
package e.a.mark.span

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan
import android.text.style.ReplacementSpan
import android.view.Gravity
import android.widget.TextView
import androidx.core.text.getSpans
import kotlin.math.roundToInt

internal abstract class AlignedBackgroundSpan : LineBackgroundSpan {
    /**
     * Set only by updateCentered; when true, drawBackground switches the paint to centered
     * alignment for the duration of one call.
     */
    private var centered = false

    // Marker span whose range in the text receives the background.
    lateinit var stub: SpanKey

    /**
     * Masks the TextView gravity so that only its horizontal bits are compared, and vertical
     * gravity does not stop centering from being detected.
     */
    private val gravity = Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK

    /**
     * Scratch paint reused by every measurement so that the caller's paint is not altered.
     */
    private val measurePaint = TextPaint()

    fun updateCentered(textView: TextView) {
        this.centered = (textView.gravity and gravity) == Gravity.CENTER_HORIZONTAL
    }

    /**
     * Walks from start to end in runs where no span begins or ends. For each run it copies the
     * paint and applies every MetricAffectingSpan's measure state. The run is measured by a
     * covering ReplacementSpan's getSize, or by Layout.getDesiredWidth otherwise, and the widths
     * are summed; start >= end yields 0.
     */
    private fun measureText(paint: Paint, spanned: Spanned, start: Int, end: Int): Float {
        var size = 0F
        var index = start
        while (index < end) {
            val next = spanned.nextSpanTransition(index, end, Any::class.java)
            val spans = spanned.getSpans<MetricAffectingSpan>(index, next)
            measurePaint.set(paint)

            var replacement: ReplacementSpan? = null
            for (span in spans) {
                span.updateMeasureState(measurePaint)
                // When several spans in a run are ReplacementSpans, the last one in the array is
                // used.
                if (span is ReplacementSpan) {
                    replacement = span
                }
            }
            if (replacement == null) {
                // Restores the caller's text size before measuring a plain run, so size changes
                // made by spans do not count toward this width.
                measurePaint.textSize = paint.textSize
                size += Layout.getDesiredWidth(spanned, index, next, measurePaint)
            } else {
                val mFontMetrics = measurePaint.fontMetricsInt
                size += replacement.getSize(measurePaint, spanned, index, next, mFontMetrics)
            }

            index = next
        }
        return size
    }

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int, right: Int,
        top: Int, baseline: Int, bottom: Int,
        text: CharSequence,
        start: Int, end: Int,
        lineNumber: Int,
    ) {
        // Only Spanned text can carry the stub, so other text gets no background.
        if (text !is Spanned) {
            return
        }

        val oldAlign = paint.textAlign
        if (centered) {
            paint.textAlign = Paint.Align.CENTER
        }
        val markStart = text.getSpanStart(stub).coerceAtLeast(start)
        val markEnd = text.getSpanEnd(stub).coerceAtMost(end)
        if (markStart <= markEnd) {
            val leadingMarginSpans = text.getSpans<LeadingMarginSpan>(start, end)
            val leadingStartOffset = if (leadingMarginSpans.isEmpty()) {
                0
            } else {
                // The first line of any paragraph takes the first-line margin.
                val first = start == 0 || text[start - 1] == '\n'
                var margin = first
                for (leadingMarginSpan in leadingMarginSpans) {
                    // A LeadingMarginSpan2 also asks for the first-line margin on lines below its
                    // leadingMarginLineCount.
                    if (leadingMarginSpan is LeadingMarginSpan.LeadingMarginSpan2 &&
                        lineNumber < leadingMarginSpan.leadingMarginLineCount
                    ) {
                        margin = margin or true
                    } else {
                        margin = margin or false
                    }
                }
                // Every margin span's width is added using the same first-line flag.
                leadingMarginSpans.sumOf {
                    it.getLeadingMargin(margin)
                }
            }
            val leadingStart = left + leadingStartOffset

            // Centers the line's text in the space right of the margins, e.g. right − leadingStart
            // = 300 and a text width of 200 give an offset of 50.
            val alignOffset = if (paint.textAlign == Paint.Align.CENTER) {
                measurePaint.set(paint)
                (((right - leadingStart) - Layout.getDesiredWidth(text,
                    start,
                    end,
                    measurePaint)) / 2).roundToInt()
            } else 0
            val leading = leadingStart + alignOffset

            // Both widths are truncated to whole pixels when the rect is built; equal mark bounds
            // still produce a zero-width rect.
            val startWidth = measureText(paint, text, start, markStart)
            val markWidth = measureText(paint, text, markStart, markEnd)

            drawBackgroundRect(canvas,
                paint,
                text,
                markStart,
                markEnd,
                Rect(leading + startWidth.toInt(),
                    top,
                    leading + (startWidth + markWidth).toInt(),
                    bottom),
                baseline)
        }
        // Restores the original alignment whether or not anything was drawn.
        paint.textAlign = oldAlign
    }

    /**
     * Receives the clipped mark range and a rect spanning the line from top to bottom,
     * horizontally covering the mark.
     */
    protected abstract fun drawBackgroundRect(
        canvas: Canvas,
        paint: Paint,
        text: Spanned,
        start: Int,
        end: Int,
        rect: Rect,
        baseline: Int,
    )
}
