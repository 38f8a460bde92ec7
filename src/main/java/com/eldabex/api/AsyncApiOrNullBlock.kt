package com.eldabex.api

import kotlinx.coroutines.withContext

class AsyncApiOrNullBlock(
        val context: PoolContext<*>,
        private val callback: (ApiResult?, Any?) -> Unit,
        val request: ApiRequest) {
    // Runs the request on the network dispatcher, then hands a non-null result to the callback
    suspend fun invokeSuspend() {
        // A null result means the context was not alive, and the callback is then never invoked.
        val result = withContext(Pool.NET) {
            AsyncApiOrNullBody(this@AsyncApiOrNullBlock).invokeSuspend()
        } ?: return
        // Callback failures are only printed.
        try {
            callback(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
