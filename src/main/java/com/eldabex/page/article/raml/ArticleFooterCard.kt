/*
 * On each bind, stores the Event under "finishArticle" in the holder. It then posts
 * /v2/user.article.finish with the doc id, at most once per docId for this card instance. The
 * request itself runs in reportArticleFinished on the UI pool.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The end of the article: once it shows, the reader has finished it, and the host and the server are told. */
@Keep
class ArticleFooterCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    /** The article already reported, so scrolling back to the end doesn't report it again. */
    private var reportedDocId: Long? = null

    override fun layoutResId(): Int = R.layout.article_footer

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        // This is saved on every bind, before the duplicate check, so the holder always has the
        // latest footer Event.
        holder?.saveItem("finishArticle", model)
        // A recycled card bound to another article has a different docId and reports again. The
        // field is set before the request, so a rebind during the call does not send it twice.
        if (reportedDocId == model.docId) return
        reportedDocId = model.docId
        val request = ApiRequest.Builder("/v2/user.article.finish").apply {
            method = Method.POST
            params = mapOf("doc_id" to model.docId.toString())
        }.build()
        GlobalScope.launch(Pool.UI) { reportArticleFinished(PoolContext(view.context), request, this@ArticleFooterCard, model) }
    }
}
