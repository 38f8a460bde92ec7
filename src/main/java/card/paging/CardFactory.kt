package card.paging

import android.view.ViewGroup
import com.eldabex.card.Card
import kotlin.reflect.KClass

/**
 * The class from cardClass becomes the adapter's view-type key, and card builds that class.
 */
interface CardFactory<T> {
    fun card(
        clazz: KClass<Card<T>>,
        parent: ViewGroup,
        holder: KeyValueStore<T>?
    ): Card<T>

    fun cardClass(item: T): KClass<*>
}
