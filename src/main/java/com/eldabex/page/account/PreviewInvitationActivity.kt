/*
 * A login-flow screen that switches to the preview-inviter step once the base activity has set
 * itself up.
 */
package com.eldabex.page.account

import android.os.Bundle
import app.account.AccountAction
import app.account.LoginStepActivity

/** Shows the user's invitation as the invited see it. */
class PreviewInvitationActivity : LoginStepActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeStep(AccountAction.PREVIEW_INVITER)
    }
}
