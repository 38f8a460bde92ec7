/*
 * Shows a paged list of Event items as cards built by a TopicCardFactory, diffed with the events
 * page's callback.
 */
package com.eldabex.page.topic.card

import card.paging.CardPagedAdapter
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventsPageAdapter
import com.eldabex.model.Event

class TopicCardAdapter(holder: CardHolder<Event>?) :
    CardPagedAdapter<Event>(TopicCardFactory(), EventsPageAdapter.DIFF_CALLBACK, holder) {

    companion object {
        /**
         * Only forwards the possibly null holder to the constructor.
         */
        fun create(holder: CardHolder<Event>?): TopicCardAdapter {
            return TopicCardAdapter(holder)
        }
    }
}
