/*
 * Binds the Event's article cover into an ImageView that is the root of the layout.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.Keep
import app.net.setUrl
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event

/** The article's cover image at the top of the page; an article without one shows none. */
@Keep
class ArticleCoverCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.article_cover

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        val cover = model.article?.coverUrl
        (view as ImageView).visibility = if (cover.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.setUrl(cover)
    }
}
