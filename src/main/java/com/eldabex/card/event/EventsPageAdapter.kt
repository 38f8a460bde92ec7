package com.eldabex.card.event

import androidx.recyclerview.widget.DiffUtil
import com.eldabex.card.CardHolder
import card.paging.CardPagedAdapter
import com.eldabex.model.Event

class EventsPageAdapter(factory: EventCardFactory, holder: CardHolder<Event>?) :
        CardPagedAdapter<Event>(factory, DIFF_CALLBACK, holder) {

    companion object {
        /**
         * The holder may be null; each adapter gets its own new EventCardFactory.
         */
        fun create(holder: CardHolder<Event>?): EventsPageAdapter {
            val factory = EventCardFactory()
            return EventsPageAdapter(factory, holder)
        }

        /**
         * Shared by every adapter. Two events with equal ids but different types count as
         * different items.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Event>() {
            // Items are the same when both type and id match
            override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean =
                    oldItem.type == newItem.type && oldItem.id == newItem.id

            // Contents are never treated as equal, so every item gets rebound
            override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean = false
        }
    }
}
