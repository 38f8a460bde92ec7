/*
 * Hands each emitted paged list to the adapter, treating the value as a PagedList of T.
 */
package card.paging

import androidx.lifecycle.Observer
import androidx.paging.PagedList

class ListObserver<T>(private val adapter: CardPagedAdapter<T>) : Observer<Any> {

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(list: Any?) {
        adapter.submitList(list as PagedList<T>?)
    }
}
