/*
 * Puts the table element's text into the layout's text view, with its markups turned into spans by
 * HText.toSpanned. An element without text shows an empty string.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import app.config.ViewIds
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.raml.model.HElement

/** A table of the article, shown as its text in a row that scrolls sideways. */
@Keep
class ArticleTableCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.article_table_item

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        view.findViewById<TextView>(ViewIds.text).text = model.text?.toSpanned() ?: ""
    }
}
