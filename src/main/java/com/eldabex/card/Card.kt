/*
 * Base class for list cards. A subclass names its layout, and the host calls bind with the view
 * and the item. The base runs every added binder in the order it was added.
 */
package com.eldabex.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import card.paging.CardBinder
import card.paging.KeyValueStore
import org.jetbrains.anko.AnkoLogger

/** What a card shares with its host: the store it reads and writes items through. */
typealias CardHolder<T> = KeyValueStore<T>

/**
 * A view for one item of a list: [containerView] is inflated from [layoutResId] into [parent]
 * (not attached), and [bind] fills it, running the binders added to the card.
 */
abstract class Card<T>(parent: ViewGroup, val holder: KeyValueStore<T>?) : AnkoLogger {
    // Binders run in the order they were added.
    private val binders = mutableListOf<CardBinder<T>>()

    // lazy defers inflation to first use, so layoutResId is called only after the subclass is
    // fully constructed. attachToRoot false leaves attaching the view to the parent.
    val containerView: View by lazy { LayoutInflater.from(parent.context).inflate(layoutResId(), parent, false) }

    abstract fun layoutResId(): Int

    fun addBinders(vararg binders: CardBinder<T>) {
        // Adding the same binder twice makes it run twice.
        this.binders += binders
    }

    // Subclasses that override this must call super to keep the binders running.
    open fun bind(view: View, model: T, position: Int) {
        binders.forEach { it.bind(view, model, position) }
    }
}
