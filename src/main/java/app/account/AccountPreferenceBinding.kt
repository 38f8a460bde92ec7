package app.account

import androidx.preference.EditTextPreference
import com.eldabex.account.AccountInfo
import com.eldabex.page.account.AccountActivity

/**
 * Groups the preference, its settings fragment and account data; UpdateLogger logs through
 * listener.
 */
class AccountPreferenceBinding(
        val preference: EditTextPreference,
        val listener: AccountActivity.SettingsFragment,
        val accountInfo: AccountInfo
) : p.v.e_2() {
    var cachedKey: String? = null
}
