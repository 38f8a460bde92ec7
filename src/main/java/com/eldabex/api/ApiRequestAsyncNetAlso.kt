/*
 * Runs the parent's ApiRequest on Pool.NET, then passes the result and the context's value to the
 * callback.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

class ApiRequestAsyncNetAlso(
        val context: PoolContext<*>,
        val callback: (data: ApiResult?, context: Any?) -> Unit,
        val request: ApiRequest
) {

    suspend fun startRequest() {
        val result = withContext(Pool.NET) {
            ApiRequestAsyncNetAlsoResult(parent = this@ApiRequestAsyncNetAlso).start()
        }
        // A null result means the context was not alive, so the callback is skipped.
        if (result != null) {
            try {
                callback.invoke(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
