/*
 * Runs a two-step unlock flow on top of LoginStepActivity. Unless the account is already pro, it
 * opens on UNLOCK, moves to ADD_INVITER when that step finishes, and closes when ADD_INVITER
 * finishes. onStepChanged sets skipMode and the Up button for each step, so ADD_INVITER is shown
 * without Up.
 */
package com.eldabex.page.account

import android.content.Context
import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity
import app.account2.AccountManager
import org.jetbrains.anko.intentFor

class UnlockActivity : LoginStepActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val accountManager = AccountManager.instance
        // A pro account has nothing to unlock, so the activity closes before any step is shown.
        // The return keeps changeStep from running after finish.
        if (accountManager.isPro()) {
            finish()
            return
        }
        changeStep(AccountAction.UNLOCK)
    }

    /**
     * Back closes the activity only on UNLOCK. On ADD_INVITER or any other step it returns false
     * and leaves the press unconsumed.
     */
    override fun isBackHandled(): Boolean = when (step) {
        AccountAction.UNLOCK -> {
            finish()
            true
        }
        else -> false
    }

    override fun finishStep() {
        when (step) {
            AccountAction.UNLOCK -> {
                changeStep(AccountAction.ADD_INVITER)
            }
            AccountAction.ADD_INVITER -> {
                finish()
            }
            else -> {
                super.finishStep()
            }
        }
    }

    override fun onStepChanged(oldStep: AccountAction, newStep: AccountAction) {
        // Switches on step, not newStep. ADD_INVITER gets skipMode 1 and no Up; every other step
        // gets skipMode 0 with Up.
        when (step) {
            AccountAction.ADD_INVITER -> {
                skipMode = 1
                invalidateOptionsMenu()
                setHomeUpVisible(false)
            }
            else -> {
                skipMode = 0
                invalidateOptionsMenu()
                setHomeUpVisible(true)
            }
        }
    }

    companion object {

        fun launch(context: Context) {
            val intent = context.intentFor<UnlockActivity>()
            context.startActivity(intent)
        }
    }
}
