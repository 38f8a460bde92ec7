/*
 * Fetches the requests on Pool.NET and, unless that yields null, hands the results and the pool
 * context's current value to the callback.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

class AsyncApisNetAlso<C : Any>(
    private val poolContext: PoolContext<C>,
    private val callback: (results: List<ApiResult>, context: C?) -> Unit,
    private vararg val requests: ApiRequest,
) {


    suspend operator fun invoke() {
        val apiResults = withContext(Pool.NET) {
            val fetchApiResults = FetchApiResults(poolContext, *requests)
            fetchApiResults.fetch()
        } ?: return
        // An Exception thrown by the callback is printed, not passed on to the caller.
        try {
            callback(apiResults, poolContext.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
