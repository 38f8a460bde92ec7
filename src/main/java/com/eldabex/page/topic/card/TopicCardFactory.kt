/*
 * Maps a topic page Event to its card. A "topic" event branches on type_id: cover and info get
 * their own cards, and every other type_id, null included, gets the vote card. Sections and notes
 * get their cards, and anything else gets UnknownCard.
 */
package com.eldabex.page.topic.card

import card.paging.CardFactory
import com.eldabex.card.event.NoteVentiCard
import com.eldabex.card.event.SectionHeaderCard
import com.eldabex.card.event.UnknownCard
import com.eldabex.model.Event
import kotlin.reflect.KClass

/** The card each row of a topic page is drawn with: the header cards by type_id, then its notes. */
class TopicCardFactory : CardFactory<Event> {
    override fun cardClass(item: Event): KClass<*> = when (item.type) {
        "topic" -> when (item.type_id) {
            "cover" -> TopicCoverCard::class
            "info" -> TopicInfoCard::class
            else -> TopicVoteCard::class
        }
        "section" -> SectionHeaderCard::class
        "note" -> NoteVentiCard::class
        else -> UnknownCard::class
    }
}
