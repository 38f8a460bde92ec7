/*
 * Casts each observed value to a paged list of events, gives it to the card adapter, then asks the
 * adapter to redraw all items.
 */
package app.topic.detail

import com.eldabex.model.Event
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import card.paging.CardPagedAdapter

class TopicListObserver<T>(private val adapter: CardPagedAdapter<Event>) : Observer<T> {

    override fun onChanged(t: T) {
        val pagedList: PagedList<Event>? = t as PagedList<Event>?
        adapter.submitList(pagedList)
        adapter.notifyDataSetChanged()
    }
}
