/*
 * Sends an article's read status and its reading progress to the server. BaseActionManager drives
 * status changes through buildRequest, with READ as the target kind and false as the starting
 * status; update is a shorthand for its submit.
 */
package app.action

import android.app.Application
import com.eldabex.api.ApiRequest
import com.eldabex.api.Caller
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.fetch
import com.eldabex.model.Message

/**
 * Read state per article id, sent as doc_id, and how far the reader got in it.
 */
class ArticleReadManager(application: Application) : BaseActionManager<Long, Boolean>(application) {

    /**
     * The status picks the endpoint: true posts to read and false to unread, both carrying the id
     * as text.
     */
    override fun buildRequest(id: Long, status: Boolean): ApiRequest =
        ApiRequest.Builder(if (status) "/v2/user.article.read" else "/v2/user.article.unread").apply {
            method = Method.POST
            params = mapOf("doc_id" to id.toString())
        }.build()

    override fun getTargetId(id: Long): Long? = id

    override val defaultStatus: Boolean
        get() = false

    override val target: Message.Target
        get() = Message.Target.READ

    fun update(id: Long, status: Boolean, caller: Caller?) = submit(id, status, caller)

    /** Keeps the share read so far (0 to 1) of a signed-in reader's article on the server. */
    fun reportProgress(id: Long, progress: Float) {
        if (!isLoggedIn()) return
        val request = ApiRequest.Builder("/v2/user.article.progress").apply {
            method = Method.POST
            params = mapOf("doc_id" to id.toString(), "progress" to progress.toString())
        }.build()
        // Runs on the network pool and never reads the reply, so a failed report is lost; for
        // example, progress 0.5f is sent as "0.5".
        Pool.net { request.fetch<com.eldabex.api.ApiResult>() }
    }

    companion object {
        lateinit var instance: ArticleReadManager
    }
}
