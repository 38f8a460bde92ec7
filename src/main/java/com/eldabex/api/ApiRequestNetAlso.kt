package com.eldabex.api

import kotlinx.coroutines.withContext

public suspend fun ApiRequest.netAlso(c: PoolContext<*>, callback: (Any?, Any?) -> Unit) {
    // Null means the context died, and the callback is then skipped.
    val result = withContext(Pool.NET) { netAlsoResult(c) } ?: return
    try {
        callback(result, c.get())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
