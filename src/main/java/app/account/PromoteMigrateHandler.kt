/*
 * Suspend click handler that shows a non-cancelable dialog asking whether to migrate. Declining
 * saves a null uid through AccountManager and then ends the fragment's flow. Accepting moves the
 * fragment to the MIGRATE_WANDOUJIA step.
 */
package app.account

import android.view.View
import app.account2.AccountManager
import app.net.startDialog
import kotlinx.coroutines.CoroutineScope

class PromoteMigrateHandler(private val fragment: PromoteMigrateFragment) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        startDialog(fragment.requireActivity())
                .setMessage("如不迁移，旧版本的晴川阅读或豌豆荚一览的订阅、收藏将无法在晴川杂志 3.0 中查看。").setCancelable(false)
                .setNegativeButton("确定不需要迁移") { _, _ ->
                    AccountManager.getInstance().saveWandoujiaUid(null)
                    fragment.finishFlow()
                }
                .setPositiveButton("去迁移") { _, _ ->
                    fragment.goToStep(AccountAction.MIGRATE_WANDOUJIA)
                }.show()
    }
}
