/*
 * Sets up the two optional controls of an event card: the subscribe button for the event's list
 * and the mark chip for its article. Each control is hidden when the event lacks the id it needs.
 * Otherwise it is shown, brought up to date through the app helpers and given a listener for that
 * id.
 */
package com.eldabex.card.event

import android.view.View
import app.action.ChipClickListener
import app.action.SubscribeClickListener
import app.util.AppHelpers
import app.util.updateChipMarked
import card.paging.CardBinder
import com.eldabex.R
import com.eldabex.model.Event
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** The card's action: subscribing to a list, or marking an article, as the card has the button for it. */
class EventActionBinder : CardBinder<Event> {
    override fun bind(view: View, item: Event, position: Int) {
        val listId = item.listInfo?.listId
        // findViewById gives null when the card's layout has no such button, and then nothing is
        // done.
        view.findViewById<FloatingActionButton>(R.id.action_subscribe)?.let { button ->
            if (listId == null) {
                button.visibility = View.GONE
            } else {
                button.visibility = View.VISIBLE
                AppHelpers.updateSubscription(button, listId)
                button.setOnClickListener(SubscribeClickListener(button, listId))
            }
        }
        val docId = item.article?.docId
        // As with the button, a layout without a mark chip is skipped.
        view.findViewById<Chip>(R.id.mark)?.let { chip ->
            if (docId == null) {
                chip.visibility = View.GONE
            } else {
                chip.visibility = View.VISIBLE
                chip.updateChipMarked(docId, false)
                chip.setOnClickListener(ChipClickListener(chip, docId))
            }
        }
    }
}
