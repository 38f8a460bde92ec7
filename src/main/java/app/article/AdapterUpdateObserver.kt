package app.article

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter

/** Hands each page list to the adapter, lyrics lines or audio cards alike. */
class AdapterUpdateObserver<T>(
    private val listAdapter: PagedListAdapter<T, *>
) : Observer<PagedList<T>> {

    override fun onChanged(list: PagedList<T>) {
        listAdapter.submitList(list)
    }
}
