/*
 * Binds a tap on a feed card to opening ArticleActivity for the event's article; an event without
 * an article gets no listener here.
 */
package com.eldabex.card.event

import android.view.View
import card.paging.CardBinder
import com.eldabex.model.Event
import com.eldabex.page.article.ArticleActivity

/** A tap on an article's card opens the article, in the list it was met in. */
class ArticleClickBinder : CardBinder<Event> {
    override fun bind(view: View, item: Event, position: Int) {
        val article = item.article ?: return
        view.setOnClickListener {
            // The list id comes from the event's contextListInfo and may be null; the last two
            // arguments are passed as null.
            it.context.startActivity(
                ArticleActivity.createIntent(it.context, article.docId, item.contextListInfo?.listId, null, null)
            )
        }
    }
}
