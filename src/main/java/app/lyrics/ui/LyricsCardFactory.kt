package app.lyrics.ui

import android.view.ViewGroup
import app.util.createCard
import card.paging.CardFactory
import card.paging.KeyValueStore
import com.eldabex.card.Card
import com.eldabex.card.transcript.LyricsCard
import com.eldabex.model.Lyrics
import kotlin.reflect.KClass

class LyricsCardFactory : CardFactory {
    override fun card(clazz: KClass<*>, parent: ViewGroup, keyValueStore: KeyValueStore<*>?): Card = createCard(clazz, parent, keyValueStore)

    /**
     * The cast throws ClassCastException for any model that is not a Lyrics.Item. Every item maps
     * to LyricsCard.
     */
    override fun cardClass(model: Any): KClass<*> = when (model as Lyrics.Item) {
        else -> LyricsCard::class
    }
}
