/*
 * Picks a card class from an Event's type string. header, intro and note get their own cards, and
 * any other or null type falls to UnknownCard, so every row still binds.
 */
package com.eldabex.page.article.audio

import card.paging.CardFactory
import com.eldabex.card.event.NoteVentiCard
import com.eldabex.card.event.UnknownCard
import com.eldabex.model.Event
import kotlin.reflect.KClass

/** The card each row of an audio article is drawn with: its header, intro, and timeline notes. */
class AudioCardFactory : CardFactory<Event> {
    override fun cardClass(item: Event): KClass<*> = when (item.type) {
        "header" -> AudioHeaderCard::class
        "intro" -> AudioIntroCard::class
        "note" -> NoteVentiCard::class
        else -> UnknownCard::class
    }
}
