/*
 * Switches to Pool.NET to run the request through AsyncNetAlsoResult, then gives the result and
 * the context value to the callback.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

internal class AsyncNetAlso(
    private val context: PoolContext<*>,
    private val callback: (ApiResult, Any?) -> Unit,
    private val request: ApiRequest,
) {
    // 调度方法，在 NET 上执行网络请求并回调结果
    suspend fun invokeSuspend() {
        val result = withContext(Pool.NET) {
            AsyncNetAlsoResult(context, request).invokeSuspend()
        }
        // A null result means the context was not alive, so the callback is skipped.
        if (result != null) {
            try {
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
