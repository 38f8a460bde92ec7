/*
 * Suspend click handler that sends a WeChat authorization request to refresh the account from
 * WeChat; it only sends the request and does not read the answer.
 */
package app.account

import android.view.View
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.eldabex.page.account.AccountActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.info

class WechatRefreshAction(private val activity: AccountActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        activity.info { "refresh from wechat" }
        val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")
        val req = SendAuth.Req()
        // snsapi_userinfo asks for access to the user's profile; the state "update" comes back
        // with the response and marks it as a refresh.
        req.scope = "snsapi_userinfo"
        req.state = "update"
        api.sendReq(req)
    }
}
