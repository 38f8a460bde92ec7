/*
 * Supplies only a layout, so a row of an unrecognized kind gets the base event card binding on an
 * empty layout.
 */
package com.eldabex.card.event

import android.view.ViewGroup
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.model.Event

/** Takes the place of a row of a kind this version doesn't draw, showing nothing. */
class UnknownCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.card_unknown
}
