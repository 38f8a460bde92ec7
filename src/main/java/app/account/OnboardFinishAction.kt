/*
 * Ends onboarding: logs the chosen list and user ids, marks the account as onboarded, starts
 * LoginActivity with source onboard and both id sets as arrays, then finishes this activity.
 */
package app.account

import android.view.View
import app.account2.AccountManager
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.OnboardActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.info

class OnboardFinishAction(
    private val scope: CoroutineScope,
    private val view: View,
    private val activity: OnboardActivity
) {

    operator fun invoke() {
        activity.info {
            "user select ${activity.selectedListIds} lists, ${activity.selectedUserIds} users"
        }

        AccountManager.instance.markOnboarded()
        LoginActivity.start(
            activity, "onboard", activity.selectedListIds.toTypedArray(),
            activity.selectedUserIds.toTypedArray()
        )
        // Finishing after the start keeps onboarding off the back stack.
        activity.finish()
    }
}
