/*
 * Refreshes the view model's card factory on each change, after casting the value to Message.
 */
package app.topic.detail

import androidx.lifecycle.Observer
import com.eldabex.model.Message

class TopicCardObserver<T>(private val viewModel: TopicViewModel) : Observer<T> {

    override fun onChanged(t: T) {
        t as Message?
        viewModel.cardFactory?.refresh()
    }
}
