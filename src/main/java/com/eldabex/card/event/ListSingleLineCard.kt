/*
 * Binds an Event's list info into a one-line row with an icon, a title and a meta line. The row
 * also has a selection icon whose behaviour is read from the CardHolder item "selectionMode". In
 * "selection" mode it is a checkbox that can be toggled. In "result" mode it shows a status. In
 * any other mode it is hidden. A toggle flips event.isSelected and passes the event back through
 * saveItem("selectionChanged").
 */
package com.eldabex.card.event

import android.graphics.drawable.AnimatedVectorDrawable
import android.view.View
import android.view.ViewGroup
import com.eldabex.card.CardHolder
import app.net.ImageOptions
import app.net.setUrl
import app.net.toStringOrEmpty
import com.eldabex.R
import com.eldabex.model.Event
import kotlinx.android.synthetic.main.card_list_single_line.view.*

class ListSingleLineCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        addBinders(ArticleClickBinder(), EventActionBinder())
    }

    /** Shows a checked or unchecked box for the selection state. */
    private fun updateSelectionIcon(view: View, selected: Boolean?): Unit {
        // The flag is nullable: both null and false show the empty box.
        view.selection.setImageResource(
                when (selected == true) {
                    true -> R.drawable.ic_check_box_24px
                    else -> R.drawable.ic_check_box_outline_blank_24px
                }
        )
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        event.listInfo?.let { list ->
            if (list.icon == null) {
                // A null icon falls back to the default feed drawable; any non-null URL is loaded
                // with a circle crop.
                view.icon.setImageResource(R.drawable.default_feed)
            } else {
                view.icon.setUrl(list.icon, ImageOptions.Builder().apply { circleCrop = true }.build())
            }
            view.title.text = list.name

            val meta = mutableListOf<String>()

            if (event.category != null) {
                meta += event.category?.name.toStringOrEmpty()
            }

            // Zero or negative counts are left out of the meta line.
            if (list.subscriberNumber > 0) {
                meta += "${list.subscriberNumber} 人订阅"
            }

            view.meta.text = if (meta.size > 0) {
                // The prefix makes the text start with the separator. Category "Tech" and 12
                // subscribers give " · Tech · 12" followed by the suffix.
                meta.joinToString(" · ", " · ")
            } else {
                ""
            }

            // The mode is read again on every bind, so rebinding after the holder's item changes
            // picks up the new mode.
            when (holder?.loadItem("selectionMode")?.type) {
                "selection" -> {
                    // Selection mode: tapping toggles the item
                    view.selection.visibility = View.VISIBLE
                    updateSelectionIcon(view, event.isSelected)
                    view.setOnClickListener {
                        // Null counts as unselected, so the first tap sets the flag to true.
                        event.isSelected = event.isSelected != true
                        updateSelectionIcon(view, event.isSelected)
                        holder?.saveItem("selectionChanged", event)
                    }
                }

                "result" -> {
                    // Result mode: done, failed or still loading
                    view.selection.visibility = View.VISIBLE
                    // The nullable flag has three states here: true for done, false for failed,
                    // null for still loading.
                    if (event.isSelected == true) {
                        view.selection.setImageResource(R.drawable.ic_done_24px)
                    } else if (event.isSelected == false) {
                        view.selection.setImageResource(R.drawable.ic_close_24px)
                    } else {
                        view.selection.setImageResource(R.drawable.ic_loading)
                    }

                    // start() runs only when the drawable just set is an AnimatedVectorDrawable,
                    // so static icons are left as they are.
                    if (view.selection.drawable is AnimatedVectorDrawable) {
                        (view.selection.drawable as AnimatedVectorDrawable?)?.start()
                    }

                    // Clearing the listener stops a recycled row from still toggling selection
                    // while in result mode.
                    view.setOnClickListener(null)
                }

                else -> {
                    view.selection.visibility = View.GONE
                }
            }
        }
    }

    override fun layoutResId(): Int {
        return R.layout.card_list_single_line
    }
}
