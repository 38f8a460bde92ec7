/*
 * Draws a feed section's header card by writing a title into the layout's title view after the
 * base event card binding.
 */
package com.eldabex.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.ViewIds
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.model.Event

/** The title of a section of a feed. */
class SectionHeaderCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.card_section_header

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // The section's title wins. An event without a section falls back to its own title.
        view.findViewById<TextView>(ViewIds.title).text = model.section?.title ?: model.title
    }
}
