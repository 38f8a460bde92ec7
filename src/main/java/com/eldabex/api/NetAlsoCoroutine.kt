package com.eldabex.api

import kotlinx.coroutines.withContext

suspend fun netAlsoCoroutine(context: PoolContext<*>, callback: (ApiResult, Any?) -> Unit, request: ApiRequest) {
    // the request runs on the network pool; the callback only gets a result while the context is alive
    val result = withContext(Pool.NET) {
        netAlsoRequest(context, request)
    }
    // Null means the context died, so the callback is skipped.
    if (result != null) {
        // Callback exceptions are printed, not rethrown to the caller.
        try {
            callback(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
