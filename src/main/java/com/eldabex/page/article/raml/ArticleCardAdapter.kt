/*
 * Builds the paged adapter for article pages by pairing ArticleCardFactory, which chooses each
 * model's card, with a diff callback that compares HElement and Event models so list updates can
 * tell moved, changed and unchanged items apart.
 */
package com.eldabex.page.article.raml

import androidx.recyclerview.widget.DiffUtil
import com.eldabex.card.CardHolder
import card.paging.CardPagedAdapter
import com.eldabex.model.Event
import com.eldabex.model.Renderable
import com.eldabex.raml.model.HElement

class ArticleCardAdapter(holder: CardHolder<Renderable>?) : CardPagedAdapter<Renderable>(ArticleCardFactory(), DIFF_CALLBACK, holder) {

    companion object {

        fun create(holder: CardHolder<Renderable>?): ArticleCardAdapter = ArticleCardAdapter(holder)

        /**
         * A pair of different kinds, such as an HElement and an Event, fails both checks and
         * returns false, so it is always treated as a different item.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Renderable>() {
            override fun areItemsTheSame(oldItem: Renderable, newItem: Renderable): Boolean {
                if (oldItem is HElement && newItem is HElement) return oldItem.isSameItem(newItem)
                if (oldItem is Event && newItem is Event) return oldItem.id == newItem.id
                return false
            }

            override fun areContentsTheSame(oldItem: Renderable, newItem: Renderable): Boolean {
                if (oldItem is HElement && newItem is HElement) return oldItem.isSameContent(newItem)
                // Events compare contents by id only, so an Event with the same id but other
                // changed fields counts as unchanged and is not rebound.
                if (oldItem is Event && newItem is Event) return oldItem.id == newItem.id
                return false
            }
        }
    }
}
