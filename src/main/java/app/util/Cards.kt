package app.util

import android.view.ViewGroup
import card.paging.KeyValueStore
import com.eldabex.card.Card
import kotlin.reflect.KClass

/** Builds a card of the given class on its (parent, holder) constructor. */
fun createCard(clazz: KClass<*>, parent: ViewGroup, holder: KeyValueStore<*>?): Card<*> =
    clazz.java.getConstructor(ViewGroup::class.java, KeyValueStore::class.java).newInstance(parent, holder) as Card<*>
