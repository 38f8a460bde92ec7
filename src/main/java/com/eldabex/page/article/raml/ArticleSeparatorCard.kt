/*
 * Draws a separator element from its own layout. Nothing is bound beyond ArticleCard, since the
 * rule needs no data.
 */
package com.eldabex.page.article.raml

import android.view.ViewGroup
import androidx.annotation.Keep
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.raml.model.HElement

/** A separator between parts of the article: a thin rule. */
@Keep
class ArticleSeparatorCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.article_separator_item
}
