/*
 * Stands in for any Renderable row without a dedicated card. It inflates the generic unknown
 * layout and binds nothing of its own.
 */
package com.eldabex.page.article.raml

import android.view.ViewGroup
import androidx.annotation.Keep
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.model.Renderable
import com.eldabex.card.Card

/** Takes the place of an article row of a kind this version doesn't draw, showing nothing. */
@Keep
class ArticleUnknownCard(parent: ViewGroup, holder: CardHolder<Renderable>?) : Card<Renderable>(parent, holder) {
    override fun layoutResId(): Int = R.layout.card_unknown
}
