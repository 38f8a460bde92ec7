/*
 * Handles an API result by refreshing the account activity's user info, but only when the result
 * succeeded.
 */
package app.account

import com.eldabex.api.ApiResult
import com.eldabex.page.account.AccountActivity

class AccountResultCallback(private val activity: AccountActivity) : Function1<ApiResult, Unit> {

    override fun invoke(result: ApiResult) {
        if (result.ok) {
            activity.updateUserInfo()
        }
    }
}
