/*
 * Reuses the single-line card binding unchanged and swaps in a different layout resource for the
 * row.
 */
package app.card.single

import android.view.ViewGroup
import card.paging.KeyValueStore
import com.eldabex.R

class LargeSingleLineCard(parent: ViewGroup, store: KeyValueStore<SingleLineItem>?) : SingleLineCard(parent, null) {
    override fun layoutResId(): Int {
        return R.layout.card_large_single_line;
    }
}
