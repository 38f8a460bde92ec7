/*
 * Starts push registration through the push client whenever the observed value is an AccountInfo
 * with isLogin true; null or logged-out values do nothing.
 */
package app.push

import androidx.lifecycle.Observer
import com.eldabex.account.AccountInfo

class LoginObserver<T>(private val client: PushClient) : Observer<T> {
    override fun onChanged(data: T) {
        val accountInfo = data as AccountInfo?
        if (accountInfo?.isLogin == true) {
            client.login()
        }
    }
}
