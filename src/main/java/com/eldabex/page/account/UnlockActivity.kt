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
        // Return so that no step is started on an activity that is already finishing.
        if (accountManager.isPro()) {
            finish()
            return
        }
        changeStep(AccountAction.UNLOCK)
    }

    // Steps are matched by their AccountAction ordinal
    override fun isBackHandled(): Boolean = when (step.ordinal) {
        4 -> {
            finish()
            true
        }
        else -> false
    }

    override fun finishStep() {
        // Ordinals follow the declaration order of AccountAction, so adding or reordering constants
        // silently changes which branch runs.
        when (step.ordinal) {
            4 -> {
                changeStep(AccountAction.ADD_INVITER)
            }
            7 -> {
                finish()
            }
            else -> {
                super.finishStep()
            }
        }
    }

    override fun onStepChanged(oldStep: AccountAction, newStep: AccountAction) {
        // Switches on the current step, not on newStep. The menu is invalidated so it is rebuilt
        // for the new skipMode.
        when (step.ordinal) {
            7 -> {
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
