/*
 * Each call to handle moves the membership fragment to the AccountAction.MIGRATE_WANDOUJIA step.
 */
package app.account

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MigrateWandoujiaHandler(
    private val scope: CoroutineScope,
    private val view: View,
    private val fragment: MembershipFragment
) {
    suspend fun handle() {
        fragment.goToStep(AccountAction.MIGRATE_WANDOUJIA)
    }
}
