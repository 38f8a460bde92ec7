/*
 * Suspend click handler for the membership screen that opens the unlock page through
 * UnlockActivity.launch, ignoring both the scope and the view arguments.
 */
package app.account

import android.view.View
import com.eldabex.page.account.MembershipActivity
import com.eldabex.page.account.UnlockActivity
import kotlinx.coroutines.CoroutineScope

class MembershipGuestUnlockAction(private val activity: MembershipActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        UnlockActivity.launch(activity)
    }
}
