/*
 * Likes or unlikes notes by note id, with false as the default, posting note_id to the note like
 * or unlike path and sending a liked_note or unliked_note event as soon as a submit is under way.
 * syncLikes fills the cache from notes loaded from the server.
 */
package app.action

import android.app.Application
import android.content.Context
import app.analytics.AnalyticsTracker
import com.eldabex.api.ApiRequest
import com.eldabex.model.Message
import com.eldabex.model.Note
import com.eldabex.page.account.LoginActivity

class LikeActionManager(application: Application) :
    BaseActionManager<Long, Boolean>(application) {
    override val defaultStatus: Boolean
        get() = false

    override fun buildRequest(id: Long, status: Boolean): ApiRequest {
        return ApiRequest.Builder().run {
            path = "/v2/note." + when (status) {
                true -> "like"
                false -> "unlike"
            }
            params = mapOf("note_id" to id.toString())
            build()
        }
    }

    override fun onSubmitted(id: Long, status: Boolean) {
        val event = when (status) {
            true -> "liked_note"
            else -> "unliked_note"
        }
        AnalyticsTracker.instance.sendEvent(event, mapOf("note" to id.toString()))
    }

    override fun getTargetId(id: Long): Long? {
        return null
    }

    /**
     * Opens login with "reply" and returns false, so a logged-out submit ends as invalid_token.
     */
    override fun needsLogin(context: Context?): Boolean {
        context?.let {
            LoginActivity.start(it, "reply")
        }
        return false
    }

    /**
     * Loads the liked flags of a note and its similar notes into the cache; each id notifies
     * observers only if its flag changed, and nothing is stored while logged out.
     */
    fun syncLikes(note: Note) {
        updateStatus(note.id, note.isLiked)
        note.similarNotes.forEach {
            updateStatus(it.id, it.isLiked)
        }
    }

    override val target: Message.Target
        get() = Message.Target.LIKE

    companion object {
        lateinit var instance: LikeActionManager
    }
}
