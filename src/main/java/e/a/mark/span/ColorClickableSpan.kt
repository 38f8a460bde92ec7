/*
 * A clickable span that draws its text in a changeable color; subclasses supply onClick.
 */
package e.a.mark.span

import android.text.TextPaint
import android.text.style.ClickableSpan

internal abstract class ColorClickableSpan(internal var color: Int) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
    }
}
