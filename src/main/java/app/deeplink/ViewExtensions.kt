/*
 * Module-internal View shorthand; unlike INVISIBLE, GONE removes the view from layout.
 */
package app.deeplink

import android.view.View

/** Hides the view and frees its space. */
internal fun View.gone() {
    visibility = View.GONE
}
