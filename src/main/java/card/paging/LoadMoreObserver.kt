/*
 * Passes each emitted load state to the adapter's loadMoreStatus, which updates the load-more row.
 */
package card.paging

import androidx.lifecycle.Observer

class LoadMoreObserver<T>(private val adapter: CardPagedAdapter<T>) : Observer<Any> {

    override fun onChanged(status: Any?) {
        adapter.loadMoreStatus = status as CardLoader.NetworkState?
    }
}
