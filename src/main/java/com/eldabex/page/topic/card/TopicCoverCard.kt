/*
 * Shows a topic's cover image in a card, after the parent event card has done its shared binding.
 */
package com.eldabex.page.topic.card

import android.view.View
import android.view.ViewGroup
import app.net.loadImage
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import kotlinx.android.synthetic.main.card_topic_cover.view.*

class TopicCoverCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    override fun layoutResId(): Int {
        return R.layout.card_topic_cover
    }

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)

        val topic = model.topic!!
        // Requires model.topic to be non-null, or the !! throws. An empty cover clears the image
        // rather than loading, so the view never keeps a picture it held before.
        if (topic.cover.length == 0) {
            view.cover.setImageDrawable(null)
        } else {
            loadImage(view.cover, topic.cover)
        }
    }
}
