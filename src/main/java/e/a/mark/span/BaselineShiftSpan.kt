/*
 * Shifts the baseline of covered text by the same amount while measuring and drawing, so layout
 * and drawing agree.
 */
package e.a.mark.span

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class BaselineShiftSpan : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) {
        changeTextPaint(tp)
    }

    override fun updateMeasureState(tp: TextPaint) {
        changeTextPaint(tp)
    }

    /**
     * With ascent −40 the value is −20 + 6 = −14, so baselineShift grows by 14.
     */
    private fun changeTextPaint(tp: TextPaint) {
        val ascent = tp.ascent()
        val descent = ascent / 2 + 6
        tp.baselineShift -= descent.toInt()
    }
}
