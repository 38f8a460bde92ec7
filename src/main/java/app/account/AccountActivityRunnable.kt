package app.account

import com.eldabex.page.account.AccountActivity

class AccountActivityRunnable(private val owner: AccountActivity.SettingsFragment.Inner) : Runnable {
    /**
     * Binds the preferences of the owner's fragment.
     */
    override fun run() {
        AccountActivity.SettingsFragment.bindPreferences(owner.fragment)
    }
}
