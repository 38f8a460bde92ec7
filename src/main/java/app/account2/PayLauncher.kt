/*
 * Turns an ok PrepareOrderResponse into a WeChat PayReq by copying the appPayment fields. It logs
 * the request at INFO when the handler's tag allows, then sends it through the handler's api.
 */
package app.account2

import android.util.Log

import com.tencent.mm.opensdk.modelpay.PayReq
import com.eldabex.api.ApiResult
import com.eldabex.api.PrepareOrderResponse

internal class PayLauncher(private val parent: OrderCreatedHandler) : Function1<ApiResult, Unit> {
    override fun invoke(prepareOrderResult: ApiResult) {
        // A result that is not ok, or any other ApiResult subtype, does nothing.
        if (prepareOrderResult.ok && prepareOrderResult is PrepareOrderResponse) {
            val wechatContext = parent.wechatContext
            val order = prepareOrderResult.appPayment
            // 微信支付
            val payReq = PayReq()
            payReq.appId = order.appid
            payReq.partnerId = order.partnerid
            payReq.prepayId = order.prepayid
            payReq.packageValue = "Sign=WXPay"
            payReq.nonceStr = order.noncestr
            payReq.timeStamp = order.timestamp
            payReq.sign = order.sign

            val loggerTag = wechatContext.loggerTag
            // The isLoggable check means the order and request are only formatted into a string
            // when INFO is enabled for that tag.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "ready $order for request $payReq")
            }
            wechatContext.api.sendReq(payReq)
        }
    }
}
