/*
 * Suspend click handler that logs the click, then opens the signed-in user's profile through an
 * intent built by DeepLinkRouter.
 */
package app.account

import android.view.View
import app.account2.AccountManager
import app.deeplink.DeepLinkRouter
import com.eldabex.page.account.AccountActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.info

class ProfileNavigationAction(private val activity: AccountActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        activity.info { "goto profile" }
        // Needs a current uid: the !! throws NullPointerException when getUid() returns null, so
        // the click needs a signed-in account.
        activity.startActivity(DeepLinkRouter.createUserIntent(activity, AccountManager.instance.getUid()!!))
    }
}
