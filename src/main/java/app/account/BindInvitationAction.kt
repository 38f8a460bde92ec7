/*
 * Invoking the action starts PreviewInvitationActivity from the invitation fragment's context;
 * requireContext throws if the fragment is not attached.
 */
package app.account

import android.content.Intent
import android.view.View
import com.eldabex.page.account.PreviewInvitationActivity
import kotlinx.coroutines.CoroutineScope

class BindInvitationAction(
    private val scope: CoroutineScope,
    private val view: View,
    private val fragment: InvitationFragment
) {

    operator fun invoke() {
        val activity = fragment.requireContext()
        activity.startActivity(Intent(activity, PreviewInvitationActivity::class.java))
    }
}
