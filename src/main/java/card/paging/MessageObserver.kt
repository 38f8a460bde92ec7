/*
 * Redraws the whole list on any emitted value and ignores the value itself.
 */
package card.paging

import androidx.lifecycle.Observer

class MessageObserver<T>(private val adapter: CardPagedAdapter<T>) : Observer<Any> {

    override fun onChanged(value: Any?) {
        adapter.notifyDataSetChanged()
    }
}
