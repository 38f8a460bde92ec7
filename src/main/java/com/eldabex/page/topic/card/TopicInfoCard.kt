/*
 * Fills a topic card with its type tag, title, optional description and participant count, after
 * the parent event card binds its shared parts.
 */
package com.eldabex.page.topic.card

import android.view.View
import android.view.ViewGroup
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import kotlinx.android.synthetic.main.card_topic_info.view.*

class TopicInfoCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int {
        return R.layout.card_topic_info
    }

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)

        val topic = model.topic!!
        view.type.text = "#" + topic.typeText
        view.title.text = topic.title
        // Empty content hides the description with GONE so it takes no space; VISIBLE is set again
        // because an earlier binding may have hidden it.
        if (topic.content.length > 0) {
            view.description.text = topic.content
            view.description.visibility = View.VISIBLE

        } else {
            view.description.visibility = View.GONE
        }

        val participantNumber = topic.participantNumber
        // Zero shows the fixed "no participants yet" text; any other count, e.g. 5, shows "5 人参与".
        view.meta.text = if (participantNumber != 0) "$participantNumber 人参与" else "还没有人参与"
    }
}
