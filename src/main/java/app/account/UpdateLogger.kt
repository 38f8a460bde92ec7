/*
 * Callback that logs the result of the description update through the listener of the owning
 * binding.
 */
package app.account

import com.eldabex.api.ApiResult
import org.jetbrains.anko.info

class UpdateLogger(private val owner: AccountPreferenceBinding) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        owner.listener.info { "desc update $result" }
    }
}
