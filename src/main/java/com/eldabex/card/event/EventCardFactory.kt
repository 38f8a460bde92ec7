/*
 * Picks a card class for each feed event by its type string. A list event also depends on its
 * styleType, and any other type, including null, gets UnknownCard.
 */
package com.eldabex.card.event

import card.paging.CardFactory
import com.eldabex.model.Event
import kotlin.reflect.KClass

/** The card each kind of feed row is drawn with. */
class EventCardFactory : CardFactory<Event> {
    /**
     * Example: type "list" with styleType "grid" gives ListGridCard, and with any other styleType
     * it gives ListSingleLineCard.
     */
    override fun cardClass(item: Event): KClass<*> = when (item.type) {
        "article" -> ArticleGrandeCard::class
        "note" -> NoteVentiCard::class
        "user" -> UserGrandeCard::class
        "list" -> if (item.styleType == "grid") ListGridCard::class else ListSingleLineCard::class
        "topic" -> TopicPremiumCard::class
        "section" -> SectionHeaderCard::class
        else -> UnknownCard::class
    }
}
