/*
 * Routes an upload result: a successful UploadImageResponse starts a profile update with its url
 * as the avatar, and any other result goes straight to the caller's callback.
 */
package app.account2

import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.UploadImageResponse

// 类：头像上传完成后的回调处理
class UploadCallbackHandler(private val owner: AccountManager, private val caller: Caller) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            if (result is UploadImageResponse) {
                owner.updateProfile(avatar = result.url, caller = caller) // 涉及：更新头像
            } else {
                caller.callback?.invoke(result)
            }
        } else {
            caller.callback?.invoke(result)
        }
    }
}
