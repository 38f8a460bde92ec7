/*
 * Handles a view event on the onboard screen. A logged-in account whose onboardVersion is 1 has
 * its list and user selections cleared and is sent to the upgrade screen; otherwise the lists
 * load.
 */
package app.account

import android.content.Intent

import android.view.View
import app.account2.AccountManager
import com.eldabex.page.account.OnboardActivity
import com.eldabex.page.account.UpgradeMembershipActivity

class IntroLoadTask(private val activity: OnboardActivity) {
    operator fun invoke(view: View) {
        if (AccountManager.instance.isLogin() && AccountManager.instance.onboardVersion == 1) {
            activity.selectedListIds.clear()
            activity.selectedUserIds.clear()
            activity.startActivity(Intent(activity, UpgradeMembershipActivity::class.java))
            // Finishing removes the onboard screen, so going back does not return to it.
            activity.finish()
        } else {
            activity.loadListsEvents()
        }
    }
}
