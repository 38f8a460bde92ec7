/*
 * Wraps AccountActivity.AccountFragment.bindPreferences on the owner's fragment as a Runnable, so
 * it can run wherever a Runnable is accepted.
 */
package app.account

import com.eldabex.page.account.AccountActivity

class BindPreferencesRunnable(private val owner: AccountActivity.AccountFragment.Inner) : Runnable {
    /**
     * Binds the preferences of the owner's fragment.
     */
    override fun run() {
        AccountActivity.AccountFragment.bindPreferences(owner.fragment)
    }
}
