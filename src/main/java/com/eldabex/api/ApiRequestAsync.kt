package com.eldabex.api

import kotlinx.coroutines.withContext

class ApiRequestAsync internal constructor(
    private val request: ApiRequest,
    private val poolContext: PoolContext<*>,
    private val callback: (ApiResult, PersistentMap<String, Any>?) -> Unit
) {

    /**
     * Runs the call on Pool.NET, then invokes the callback on the caller's context. A null result
     * skips the callback.
     */
    suspend fun execute() {
        val result = withContext(Pool.NET) {
            ApiRequestCall(request, poolContext).execute()
        }
        resume(result)
    }

    private fun resume(result: ApiResult?) {
        // Callback exceptions are printed, not rethrown to the caller of execute.
        try {
            if (result != null)
                callback(result, poolContext.get())
        }catch (t: Exception){
            t.printStackTrace()
        }
    }

}
