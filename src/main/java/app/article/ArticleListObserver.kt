/*
 * Hands each new paged list to the card adapter, then forces every row to redraw rather than
 * relying on list diffing.
 */
package app.article

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import card.paging.CardPagedAdapter

class ArticleListObserver<T>(private val adapter: CardPagedAdapter<T>) : Observer<PagedList<T>> {
    override fun onChanged(list: PagedList<T>) {
        adapter.submitList(list)
        adapter.notifyDataSetChanged()
    }
}
