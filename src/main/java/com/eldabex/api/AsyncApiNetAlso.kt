/*
 * Runs an ApiRequest on the Pool.NET context, then passes any non-null ApiResult to the callback,
 * with poolContext.get() as the passback. invokeSuspend goes through AsyncApiNetAlsoResult and run
 * goes through AsyncApiFetch. Both finish in deliver.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

class AsyncApiNetAlso internal constructor(
    private val poolContext: PoolContext<*>,
    private val callback: (result: ApiResult, passback: Any?) -> Unit,
    private val request: ApiRequest
) {
    suspend fun invokeSuspend() {
        // The request itself runs on the network context
        val result = withContext(Pool.NET) {
            AsyncApiNetAlsoResult(poolContext, request).invokeSuspend()
        }

        deliver(result)
    }

    suspend fun run() {
        // the request itself runs on the network pool
        val result = withContext(Pool.NET) {
            AsyncApiFetch(poolContext, request).fetch()
        }
        deliver(result)
    }

    /**
     * A null result is dropped without a callback, and an exception thrown by the callback is
     * printed, not rethrown.
     */
    private fun deliver(result: ApiResult?) {
        if (result != null) {
            try {
                callback(result, poolContext.get())
            }
            catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }
}
