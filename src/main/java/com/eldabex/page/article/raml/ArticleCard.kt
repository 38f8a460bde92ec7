/*
 * Abstract base for cards bound to a single article markup element rather than to a whole event.
 */
package com.eldabex.page.article.raml

import android.view.ViewGroup
import androidx.annotation.Keep
import com.eldabex.card.CardHolder
import com.eldabex.card.Card
import com.eldabex.raml.model.HElement

@Keep
abstract class ArticleCard(parent: ViewGroup, holder: CardHolder<HElement>?) : Card<HElement>(parent,holder) {
}
