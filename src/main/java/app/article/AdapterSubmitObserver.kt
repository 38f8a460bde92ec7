/*
 * Passes each PagedList this observer receives, null included, straight to the adapter's
 * submitList.
 */
package app.article

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import card.paging.CardPagedAdapter

class AdapterSubmitObserver<T>(val adapter: CardPagedAdapter<T>) : Observer<PagedList<T>> {
    override fun onChanged(pagedList: PagedList<T>?) {
        adapter.submitList(pagedList)
    }
}
