/*
 * Opens the login flow at its invitation step. launch and start both start this screen with an
 * empty intent built by Anko's intentFor.
 */
package com.eldabex.page.account

import android.content.Context
import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity
import org.jetbrains.anko.intentFor

/** My invitation code: shows it, shares it, and leads on to setting it. */
class InvitationsActivity : LoginStepActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeStep(AccountAction.INVITATION)
    }

    companion object {
        fun launch(context: Context) = context.startActivity(context.intentFor<InvitationsActivity>())

        fun start(context: Context) = launch(context)
    }
}
