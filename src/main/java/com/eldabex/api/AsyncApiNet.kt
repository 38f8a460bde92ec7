/*
 * Runs the request on the NET pool, drops the result if the context died meanwhile, then passes it
 * with the context value to the callback, printing callback exceptions.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

/**
 * 在 NET 线程请求服务器，上下文仍存活时把结果交给回调
 */
internal suspend fun asyncApiNet(
    context: PoolContext<*>,
    callback: (ApiResult, Any?) -> Unit,
    request: ApiRequest
) {
    val ret = withContext(Pool.NET) {
        val result = fetchNetResult(context, request)
        if (context.alive) result else null
    }
    if (ret != null) {
        try {
            callback(ret, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
