/*
 * Click throttling measured on elapsedRealtime, which changes to the wall clock don't affect.
 */
package app.ext

import android.os.SystemClock
import android.view.View

/** A click listener that lets one click through per half second, so a double tap acts once. */
fun View.onClickFast(action: (View) -> Unit) {
    var last: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // For example, taps at 0, 300 and 600 ms: the first and third act.
        if (last == null || now - last!! >= 500) {
            last = now
            action(it)
        }
    }
}
