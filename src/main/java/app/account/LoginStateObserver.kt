/*
 * Reacts to account changes for WechatLoginFragment: a non-null AccountInfo is logged and a
 * DelayedReloadRunnable is posted to the fragment's view if one exists; null is only logged.
 */
package app.account

import androidx.lifecycle.Observer
import com.eldabex.account.AccountInfo
import org.jetbrains.anko.info

class LoginStateObserver<T>(val fragment: WechatLoginFragment) : Observer<T> {
    override fun onChanged(value: T) {
        val account = value as AccountInfo?
        if (account != null) {
            fragment.run {
                info { "user login" }

                view?.post(DelayedReloadRunnable(this@LoginStateObserver))
            }
        } else {
            fragment.run {
                info { "user logout" }
            }
        }
    }
}
