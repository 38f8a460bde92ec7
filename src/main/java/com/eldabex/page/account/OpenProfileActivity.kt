/*
 * A login-flow screen that switches to the open-profile step as soon as it is created.
 */
package com.eldabex.page.account

import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity

/** Opens the user's profile to followers. */
class OpenProfileActivity : LoginStepActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeStep(AccountAction.OPEN_PROFILE)
    }
}
