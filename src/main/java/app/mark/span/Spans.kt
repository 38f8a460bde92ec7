/*
 * Span helper that returns the builder, so appends can chain.
 */
package app.mark.span

import android.text.SpannableStringBuilder
import android.text.Spanned

/** Appends [text] styled with every one of [spans]. */
fun SpannableStringBuilder.appendSpans(text: CharSequence, vararg spans: Any): SpannableStringBuilder {
    val start = length
    append(text)
    // For example, on "ab", appending "cd" spans 2 to 4; EXCLUSIVE_EXCLUSIVE keeps text appended
    // later unstyled.
    spans.forEach { setSpan(it, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    return this
}
