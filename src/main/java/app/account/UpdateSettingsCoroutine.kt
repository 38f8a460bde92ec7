/*
 * Records a "starred_list" analytics event with the invitation's star count as a string, then
 * opens the categories/stars link as a web intent from the fragment's context, which
 * requireContext needs to be attached.
 */
package app.account

import app.analytics.AnalyticsTracker
import app.deeplink.DeepLinkRouter
import com.eldabex.model.Invitation

internal class UpdateSettingsCoroutine(private val fragment: InvitationFragment, private val invitation: Invitation) {

    fun updateSettings() {
        AnalyticsTracker.instance.sendEvent("starred_list", mapOf("count" to invitation.starCount.toString()))
        val context = fragment.requireContext()
        context.startActivity(DeepLinkRouter.createWebIntent(context, DeepLinkRouter.buildUrl("categories/stars")))
    }
}
