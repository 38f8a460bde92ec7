/*
 * Suspend handler that ignores its scope and view and refreshes the owning fragment.
 */
package app.account

import android.view.View
import kotlinx.coroutines.CoroutineScope

class InviteUserShowHandler(private val owner: InviteUserFragment) {
    suspend fun invoke(scope: CoroutineScope, view: View?) {
        owner.refresh()
    }
}
