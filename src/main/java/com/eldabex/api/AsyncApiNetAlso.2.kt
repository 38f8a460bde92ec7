package com.eldabex.api

import kotlinx.coroutines.withContext

internal class AsyncApiNetAlso(
    private val context: PoolContext<*>,
    private val callback: (ApiResult, Any?) -> Unit,
    private val request: ApiRequest,
) {

    suspend fun run() {
        // the request itself runs on the network pool
        val result = withContext(Pool.NET) {
            // Delivery below resumes on the caller's dispatcher.
            AsyncApiFetch(context, request).fetch()
        }
        deliver(result)
    }

    fun deliver(result: ApiResult?) {
        // Null means the context died, so the callback never fires; callback exceptions are
        // printed, not rethrown.
        if (result == null) return
        try {
            callback(result, context.get())
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

}
