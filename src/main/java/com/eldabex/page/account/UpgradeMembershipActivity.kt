/*
 * A login-flow screen that moves to the membership-upgrade step right after the base activity is
 * created.
 */
package com.eldabex.page.account

import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity

/** Offers an old user the membership upgrade. */
class UpgradeMembershipActivity : LoginStepActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeStep(AccountAction.UPGRADE_MEMBERSHIP)
    }
}
