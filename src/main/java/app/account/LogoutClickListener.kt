/*
 * Preference click listener that signs the account out through the shared AccountManager; it is a
 * stateless single object, so one instance can serve any logout preference.
 */
package app.account

import androidx.preference.Preference
import app.account2.AccountManager

object LogoutClickListener : Preference.OnPreferenceClickListener {
    /**
     * Logs out. Failures are only printed, and returning true always reports the click as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        try {
            AccountManager.instance.logout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }
}
