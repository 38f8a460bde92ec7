/*
 * Suspend click handler that moves the given PromoteMigrateFragment to the
 * AccountAction.MIGRATE_WANDOUJIA step; the scope and view are unused.
 */
package app.account

import android.view.View
import kotlinx.coroutines.CoroutineScope

class MigrateWandoujiaAction(private val fragment: PromoteMigrateFragment) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        fragment.goToStep(AccountAction.MIGRATE_WANDOUJIA)
    }
}
