package com.eldabex.api

import kotlinx.coroutines.withContext

fun <C : Any> ApiRequest.asyncApi(context: PoolContext<C>, callback: (ApiResult, C) -> Unit) {
    context launch {
        val result = withContext(Pool.NET) { apiResult(context) }
        // Null means the context died, so the callback is skipped.
        if (result != null) {
            try {
                callback.invoke(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
