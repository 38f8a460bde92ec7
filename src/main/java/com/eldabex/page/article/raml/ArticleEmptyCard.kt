/*
 * Fills an article row with the generic unknown-card layout and binds nothing beyond EventCard's
 * defaults.
 */
package com.eldabex.page.article.raml

import android.view.ViewGroup
import androidx.annotation.Keep
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event

/** An empty row of the article page. */
@Keep
class ArticleEmptyCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.card_unknown
}
