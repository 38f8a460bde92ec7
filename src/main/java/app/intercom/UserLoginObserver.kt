/*
 * Re-syncs the Intercom identity whenever the observed account info shows a logged-in user; null
 * or logged-out values are ignored.
 */
package app.intercom

import androidx.lifecycle.Observer
import com.eldabex.account.AccountInfo

class UserLoginObserver(private val manager: IntercomManager) : Observer<AccountInfo?> {
    override fun onChanged(value: AccountInfo?) {
        if (value?.isLogin() == true) {
            manager.syncIdentity()
        }
    }
}
