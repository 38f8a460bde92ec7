/*
 * Result callback bound to one profile fragment, so a request's reply can trigger that fragment's
 * refreshAccount.
 */
package app.account

import com.eldabex.api.ApiResult

/**
 * Only ok results call refreshAccount; failed results are ignored without any message.
 */
internal class RefreshAccountHandler(private val fragment: OpenProfileFragment) : ((ApiResult) -> Unit) {
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            fragment.refreshAccount()
        }
    }
}
