/*
 * Suspend click handler that opens the invitations page from the membership screen through
 * InvitationsActivity.launch, without using the coroutine scope or the view.
 */
package app.account

import android.view.View
import com.eldabex.page.account.InvitationsActivity
import com.eldabex.page.account.MembershipActivity
import kotlinx.coroutines.CoroutineScope

class MembershipProInvitationAction(private val activity: MembershipActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        InvitationsActivity.launch(activity)
    }
}
