/*
 * Runs an ApiRequest on the Pool.NET dispatcher and passes its result, with the value taken from a
 * PoolContext, to a callback. The class does this from a caller's coroutine, and the asyncApi
 * extension does it by launching its own coroutine on Pool.UI. A null result skips the callback,
 * and any Exception the callback throws is printed, not passed on.
 */
package com.eldabex.api

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ApiRequestAsync internal constructor(
    private val request: ApiRequest,
    private val poolContext: PoolContext<*>,
    private val callback: (ApiResult, Any?) -> Unit
) {

    suspend fun execute() {
        // execute suspends here until the call finishes on Pool.NET, so resume then runs back on
        // the caller's dispatcher.
        val result = withContext(Pool.NET) {
            ApiRequestCall(request, poolContext).execute()
        }
        resume(result)
    }

    private fun resume(result: ApiResult?) {
        try {
            if (result != null)
                // poolContext.get() is read only after the network call returns, so the callback
                // sees the context's value at that moment.
                callback(result, poolContext.get())
        }catch (t: Exception){
            t.printStackTrace()
        }
    }

}

fun <C : Any> ApiRequest.asyncApi(context: PoolContext<C>, callback: (ApiResult, C?) -> Unit) {
    GlobalScope.launch(Pool.UI) {
        // withContext returns to Pool.UI, so the callback below runs on the UI dispatcher.
        val result = withContext(Pool.NET) { apiResult(context) }
        if (result != null) {
            try {
                callback.invoke(result, context.get())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
