package com.eldabex.api

import kotlinx.coroutines.withContext

// Runs the request on the network pool, then hands a non-null result to the callback.
internal suspend fun apiRequestCallback(
    context: PoolContext<*>,
    callback: (ApiResult, Any?) -> Unit,
    request: ApiRequest
) {
    val result = withContext(Pool.NET) {
        apiRequestBody(context, request)
    }
    // Null means the context was not alive before or after the request, so the callback is
    // skipped.
    if (result != null) {
        try {
            callback(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
