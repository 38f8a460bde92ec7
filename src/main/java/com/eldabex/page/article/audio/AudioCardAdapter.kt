/*
 * Pages audio cards by building each with AudioCardFactory, diffing events with the events page
 * adapter's callback, and passing along an optional store.
 */
package com.eldabex.page.article.audio

import card.paging.CardPagedAdapter
import card.paging.KeyValueStore
import com.eldabex.card.event.EventsPageAdapter
import com.eldabex.model.Event

class AudioCardAdapter(holder: KeyValueStore<Event>?) : CardPagedAdapter<Event>(AudioCardFactory(), EventsPageAdapter.DIFF_CALLBACK, holder) {
    companion object {
        fun create(holder: KeyValueStore<Event>?) = AudioCardAdapter(holder)
    }
}
