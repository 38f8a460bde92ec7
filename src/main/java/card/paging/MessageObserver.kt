package card.paging

import androidx.lifecycle.Observer
import com.eldabex.model.Message

class MessageObserver<T>(private val adapter: CardPagedAdapter<T>) : Observer<Any> {

    /**
     * Any change, including null, redraws every row.
     */
    override fun onChanged(m: Any?) {
        val message: Message? = m as Message?
        adapter.notifyDataSetChanged()
    }
}
