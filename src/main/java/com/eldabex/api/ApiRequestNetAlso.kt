/*
 * Fetches netAlsoResult on Pool.NET, then passes it and poolContext.get() to callback unless null,
 * printing callback exceptions.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

public suspend fun ApiRequest.netAlso(poolContext: PoolContext<*>, callback: (Any?, Any?) -> Unit) {
    val result = withContext(Pool.NET) { netAlsoResult(poolContext) } ?: return
    try {
        callback(result, poolContext.get())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
