/*
 * Reacts to a create-order result: when it is ok, it casts it to CreateOrderResponse and builds a
 * /v2/order.pay request with the order id and client app. It then launches AsyncApiCall on
 * Pool.UI, with a PayLauncher tied back to this handler as the callback.
 */
package app.account2

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.CreateOrderResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class OrderCreatedHandler(val wechatContext: WeChatShareHelper) : Function1<ApiResult, Unit> {
    override fun invoke(createOrderResult: ApiResult) {
        if (createOrderResult.ok) {
            // The cast assumes an ok result is a CreateOrderResponse; any other type throws
            // ClassCastException here.
            val orderId = (createOrderResult as CreateOrderResponse).orderId
            val caller = Caller(wechatContext.context, PayLauncher(this))
            val request = ApiRequest.Builder().apply {
                path = "/v2/order.pay"
                params = mapOf(
                    "id" to orderId,
                    "client" to "app"
                )
            }.build()
            val poolContext = PoolContext(wechatContext.context)
            // GlobalScope ties the launch to no lifecycle, and nothing here cancels it.
            GlobalScope.launch(Pool.UI) {
                AsyncApiCall(poolContext, request, caller).run()
            }
        }
    }
}
