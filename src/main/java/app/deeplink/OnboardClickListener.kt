/*
 * Sends a click to the next screen based on account state: not onboarded opens OnboardActivity,
 * onboarded but not logged in opens LoginActivity with "onboard", and otherwise
 * WandoujiaLoginActivity opens with "prompt" and two empty arrays.
 */
package app.deeplink

import android.content.Intent
import android.view.View
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.OnboardActivity
import com.eldabex.page.account.WandoujiaLoginActivity
import com.eldabex.page.base.LauncherActivity
import app.account2.AccountManager

class OnboardClickListener(
    private val button: ExtendedFloatingActionButton,
    private val activity: LauncherActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.startActivity(if (!AccountManager.instance.isOnboarded) {
            Intent(button.context, OnboardActivity::class.java)
        } else {
            if (!AccountManager.instance.isLogin) {
                LoginActivity.createIntent(button.context, "onboard")
            } else {
                WandoujiaLoginActivity.createIntent(button.context, "prompt", emptyArray(), emptyArray())
            }
        })
        // Calling finish() after startActivity takes the launcher off the back stack, so Back does
        // not return to it.
        activity.finish()
    }
}
