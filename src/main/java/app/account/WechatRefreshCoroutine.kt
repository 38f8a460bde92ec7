/*
 * Starts a WeChat authorization request for the snsapi_userinfo scope, with the state "update"
 * that the SDK returns alongside the authorization response.
 */
package app.account

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.jetbrains.anko.info

internal class WechatRefreshCoroutine(private val fragment: OpenProfileFragment) {

    fun refreshFromWechat() {
        fragment.info { "refresh from wechat" }
        val context = fragment.requireContext()
        val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        // The app id must be registered with the SDK before sendReq can reach WeChat.
        api.registerApp("YOUR_WECHAT_APP_ID")
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "update"
        }
        api.sendReq(req)
    }
}
