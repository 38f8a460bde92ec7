package com.eldabex.api

import kotlinx.coroutines.withContext

/**
 * Null means the context was not alive; callback exceptions are printed and swallowed.
 */
internal suspend fun asyncApiOrNullNetAlso(context: PoolContext<*>, callback: ((result: ApiResult, flag: Any?) -> Unit), request: ApiRequest) {
    // the request itself runs on the pool's network context
    val result = withContext(Pool.NET) { netRequest(context, request) }
    result?.let {
        try {
            callback(result, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
