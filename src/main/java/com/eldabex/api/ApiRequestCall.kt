package com.eldabex.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

inline fun <reified T, C : Any> CoroutineScope.asyncApi(c: PoolContext<C>,
                                                         request: ApiRequest,
                                                         crossinline callback: (ApiResult, C?) -> Unit) = launch {
    // The request runs on the network pool; its result is dropped once the context is no longer alive.
    val result = withContext(Pool.NET) {
        if (c.alive) {
            val fetched = request.fetch<T>()
            // Checked again after fetching, since the context can die while the call is in flight.
            if (c.alive) fetched else null
        } else null
    }

    if (result != null) {
        try {
            // Exceptions from the callback are printed rather than cancelling the scope.
            callback(result, c.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
