package com.eldabex.api

import kotlinx.coroutines.withContext
import java.lang.reflect.Type

class NetAlsoBody<T, T1 : Any>(
    val context: PoolContext<T1>,
    private val callback: (T, T1?) -> Unit,
    private val request: ApiRequest,
    private val type: Type
) {
    // Runs the request on the network context, then hands a non-null result to the callback.
    suspend operator fun invoke() {
        val result = withContext(Pool.NET) {
            NetAlsoInlined(this@NetAlsoBody, request, type).invoke()
        }
        // Null, such as when the pool context is no longer alive, skips the callback.
        if (result != null) {
            try {
                // Exceptions from the callback are printed and not rethrown.
                callback(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
