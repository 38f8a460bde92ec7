/*
 * Coroutine click action that reloads the activity's users' events, ignoring scope and view.
 */
package app.account

import android.view.View
import com.eldabex.page.account.OnboardActivity
import kotlinx.coroutines.CoroutineScope

class OnboardRefreshAction(private val activity: OnboardActivity) {

    suspend fun invoke(scope: CoroutineScope, view: View) {
        activity.loadUsersEvents()
    }
}
