/*
 * Each call to handle moves the membership fragment to the AccountAction.UNLOCK step.
 */
package app.account

import android.view.View
import kotlinx.coroutines.CoroutineScope

class UnlockMembershipHandler(
    private val scope: CoroutineScope,
    private val view: View,
    private val fragment: MembershipFragment
) {
    suspend fun handle() {
        fragment.goToStep(AccountAction.UNLOCK)
    }
}
