/*
 * Callback for the ticket-unlock request that sends the fragment to onUnlockSuccess or to its
 * error display, judged from the shared AccountManager's membership state.
 */
package app.account

import app.account2.AccountManager
import com.eldabex.api.ApiResult

class UnlockResultCallback(private val owner: UnlockFragment) : (ApiResult) -> Unit {
    override fun invoke(it: ApiResult) {
        // Success is judged by pro status, not result.ok. On failure, the server's error text or a
        // fixed fallback is shown.
        if (AccountManager.instance.isPro()) {
            UnlockFragment.onUnlockSuccess(owner)
        } else {
            owner.showError(it.error?.desc ?: "验证失败")
        }
    }
}
