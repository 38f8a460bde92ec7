/*
 * Marks or unmarks articles by id, with false as the default; the id is sent as doc_id to the mark
 * or unmark path and tracked as a marked_item or unmarked_item article. Both click listeners go
 * through its shared instance.
 */
package app.action

import android.app.Application
import android.content.Context
import app.analytics.AnalyticsTracker
import com.eldabex.api.ApiRequest
import com.eldabex.model.Message
import com.eldabex.page.account.LoginActivity

class MarkActionManager(application: Application) :
    BaseActionManager<Long, Boolean>(application) {
    override fun buildRequest(id: Long, status: Boolean): ApiRequest {
        return ApiRequest.Builder().run {
            path = when (status) {
                true -> "/v2/note.markArticle"
                false -> "/v2/note.unmarkArticle"
            }
            params = mapOf("doc_id" to id.toString())
            build()
        }
    }

    override fun onSubmitted(id: Long, status: Boolean) {
        val event = when (status) {
            true -> "marked_item"
            else -> "unmarked_item"
        }
        AnalyticsTracker.instance.trackItem(event, "article", id.toString())
    }

    /**
     * Unlike the follow and like managers, mark messages carry the id as their target id.
     */
    override fun getTargetId(id: Long): Long? {
        return id
    }

    /**
     * Opens login with "mark", then returns false, so submit answers the caller with
     * invalid_token.
     */
    override fun needsLogin(context: Context?): Boolean {
        context?.let {
            LoginActivity.start(it, "mark")
        }
        return false
    }

    override val defaultStatus: Boolean
        get() = false

    override val target: Message.Target
        get() = Message.Target.MARK

    companion object {
        lateinit var instance: MarkActionManager
    }
}
