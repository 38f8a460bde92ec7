/*
 * Drives the Wandoujia account steps on top of LoginStepActivity. The from value picks the first
 * step: "prompt" opens PROMOTE_WANDOUJIA, and anything else opens MIGRATE_WANDOUJIA. finishStep
 * moves MIGRATE_WANDOUJIA to UPGRADE_MEMBERSHIP and then to MIGRATED_WANDOUJIA. The companion
 * builds the launching intent from a from string plus list and user id arrays.
 */
package com.eldabex.page.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity
import org.jetbrains.anko.AnkoLogger

class WandoujiaLoginActivity : LoginStepActivity(), AnkoLogger {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is a plain string comparison, so null or any value other than "prompt" starts the
        // migrate path.
        if (from == "prompt") {
            changeStep(AccountAction.PROMOTE_WANDOUJIA)
        } else {
            changeStep(AccountAction.MIGRATE_WANDOUJIA)
        }
    }

    /**
     * Back is always consumed. Every press goes through redirectAndFinish whatever the current
     * step, unlike finishStep, which may advance.
     */
    override fun isBackHandled(): Boolean {
        redirectAndFinish()
        return true
    }

    override fun finishStep() {
        // Only the upgrade and migrate steps advance. Every other step ends the flow.
        when (step) {
            AccountAction.UPGRADE_MEMBERSHIP -> {
                changeStep(AccountAction.MIGRATED_WANDOUJIA)
            }
            AccountAction.MIGRATE_WANDOUJIA -> {
                changeStep(AccountAction.UPGRADE_MEMBERSHIP)
            }
            else -> {
                redirectAndFinish()
            }
        }
    }

    override fun onStepChanged(oldStep: AccountAction, newStep: AccountAction) {
        // Reads step rather than newStep. The upgrade, migrated and promote steps show Up with
        // skipMode 0. All others hide Up and use skipMode 1.
        when (step) {
            AccountAction.UPGRADE_MEMBERSHIP,
            AccountAction.MIGRATED_WANDOUJIA,
            AccountAction.PROMOTE_WANDOUJIA -> {
                setHomeUpVisible(true)
                skipMode = 0
                invalidateOptionsMenu()
            }
            else -> {
                setHomeUpVisible(false)
                skipMode = 1
                invalidateOptionsMenu()
            }
        }
    }

    companion object {

        /**
         * Stores from under "from" and the two id arrays under "lists" and "users". Anything
         * reading these extras must use the same keys. Empty arrays are stored as they are.
         */
        fun createIntent(context: Context, from: String, listIds: Array<String>, userIds: Array<String>): Intent {
            val intent = Intent(context, WandoujiaLoginActivity::class.java)
            intent.putExtra("from", from)
            intent.putExtra("lists", listIds)
            intent.putExtra("users", userIds)
            return intent
        }

        fun start(context: Context, from: String, listIds: Array<String>, userIds: Array<String>) {
            val intent = createIntent(context, from, listIds, userIds)
            context.startActivity(intent)
        }
    }
}
