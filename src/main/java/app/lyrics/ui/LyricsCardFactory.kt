/*
 * Chooses the card class for each lyric item; the result never depends on the model.
 */
package app.lyrics.ui

import card.paging.CardFactory
import com.eldabex.card.transcript.LyricsCard
import com.eldabex.model.Lyrics
import kotlin.reflect.KClass

class LyricsCardFactory : CardFactory<Lyrics.Item> {

    /**
     * Every item maps to LyricsCard.
     */
    override fun cardClass(model: Lyrics.Item): KClass<*> = when (model) {
        else -> LyricsCard::class
    }
}
