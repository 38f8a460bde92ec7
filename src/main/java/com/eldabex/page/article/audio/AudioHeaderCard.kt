/*
 * Reuses the article header card unchanged for audio articles, adding no behaviour of its own.
 */
package com.eldabex.page.article.audio

import android.view.ViewGroup
import com.eldabex.card.CardHolder
import com.eldabex.model.Event
import com.eldabex.page.article.raml.ArticleHeaderCard

class AudioHeaderCard(parent: ViewGroup, holder: CardHolder<Event>?) : ArticleHeaderCard(parent,holder) {
}
