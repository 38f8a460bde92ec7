/*
 * Opens a screen chosen by invitation.isOpenProfile as soon as it is constructed. When the flag is
 * off, it sends an opened_profile analytics event and opens OpenProfileActivity with from set to
 * invite; when on, it opens PreviewInvitationActivity.
 */
package app.account

import android.content.Intent
import app.analytics.AnalyticsTracker
import com.eldabex.model.Invitation
import com.eldabex.page.account.OpenProfileActivity
import com.eldabex.page.account.PreviewInvitationActivity

internal class InvitationSettingsCoroutine(private val fragment: InvitationFragment, private val invitation: Invitation) {
    init {
        if (!invitation.isOpenProfile) {
            AnalyticsTracker.instance.sendEvent("opened_profile", emptyMap())
            // requireContext throws when the fragment is detached.
            fragment.requireContext().let {
                it.startActivity(Intent(it, OpenProfileActivity::class.java).apply {
                    putExtra("from", "invite")
                })
            }
        } else {
            fragment.requireContext().let { it.startActivity(Intent(it, PreviewInvitationActivity::class.java)) }
        }
    }
}
