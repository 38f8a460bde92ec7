package app.account

import com.eldabex.api.Caller
import app.account2.AccountManager
import androidx.preference.Preference
import androidx.preference.EditTextPreference
import com.eldabex.account.AccountInfo
import com.eldabex.page.account.AccountActivity

/**
 * Groups the preference, its settings fragment and account data; UpdateLogger logs through
 * listener.
 */
class AccountPreferenceBinding(
        val preference: EditTextPreference,
        val listener: AccountActivity.AccountFragment,
        val accountInfo: AccountInfo
) : Preference.OnPreferenceChangeListener {
    var cachedKey: String? = null

    /** A new intro is sent to the server; the entry shows it once the server has it. */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val intro = newValue as String? ?: return false
        cachedKey = intro
        AccountManager.instance.updateProfile(desc = intro, caller = Caller(listener.requireContext(), UpdateLogger(this)))
        return true
    }
}
