/*
 * Follows or unfollows a user through BaseActionManager, keyed by user id with false, not
 * following, as the default. Each submission sends the uid to the follow or unfollow path and
 * tracks an added_profile or removed_profile item. A logged-out user is sent to the login screen,
 * and because needsLogin returns false the submit reports invalid_token.
 */
package app.action

import android.app.Application
import android.content.Context
import app.analytics.AnalyticsTracker
import com.eldabex.api.ApiRequest
import com.eldabex.model.Message
import com.eldabex.page.account.LoginActivity

class FollowActionManager(application: Application) :
    BaseActionManager<Long, Boolean>(application) {

    override val defaultStatus: Boolean
        get() = false

    override fun buildRequest(id: Long, status: Boolean): ApiRequest {
        return ApiRequest.Builder().run {
            path = when (status) {
                true -> "/v2/user.follow"
                false -> "/v2/user.unfollow"
            }
            params = mapOf("uid" to id.toString())
            build()
        }
    }

    override fun onSubmitted(id: Long, status: Boolean) {
        (if (status) "added_profile" else "removed_profile")
            .also { AnalyticsTracker.instance.trackItem(it, "user", id.toString()) }
    }

    /**
     * Follow messages carry no target id.
     */
    override fun getTargetId(id: Long): Long? = null


    override fun needsLogin(context: Context?): Boolean {
        context?.let {
            LoginActivity.start(it, "follow")
        }
        return false
    }

    override val target: Message.Target
        get() = Message.Target.FOLLOW

    companion object {
        /**
         * Must be assigned before any caller uses it.
         */
        lateinit var instance: FollowActionManager
    }
}
