/*
 * Contract for filling a given view with one item at its list position.
 */
package card.paging

import android.view.View

/**
 * binder
 */
interface CardBinder<T> {
    fun bind(view: View, item: T, position: Int)
}
