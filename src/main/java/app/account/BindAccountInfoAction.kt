/*
 * Suspend click handler for the membership screen that opens AccountActivity through Anko's
 * intentFor, ignoring both the coroutine scope and the clicked view.
 */
package app.account

import android.view.View
import com.eldabex.page.account.AccountActivity
import com.eldabex.page.account.MembershipActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.intentFor

class BindAccountInfoAction(private val activity: MembershipActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        activity.startActivity(activity.intentFor<AccountActivity>())
    }
}
