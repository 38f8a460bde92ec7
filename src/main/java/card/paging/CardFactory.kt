/*
 * Picks a card class for each item and builds a card of that class through createCard, passing the
 * parent and the optional store.
 */
package card.paging

import android.view.ViewGroup
import com.eldabex.card.Card
import app.util.createCard
import kotlin.reflect.KClass

interface CardFactory<T> {
    @Suppress("UNCHECKED_CAST")
    fun card(
        clazz: KClass<Card<T>>,
        parent: ViewGroup,
        holder: KeyValueStore<T>?
    ): Card<T> = createCard(clazz, parent, holder) as Card<T>

    fun cardClass(item: T): KClass<*>
}
