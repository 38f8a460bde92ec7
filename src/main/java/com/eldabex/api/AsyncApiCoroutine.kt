/*
 * Runs an ApiRequest through AsyncApiWork on Pool.NET, then passes the result and the context's
 * current value to callback.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext

internal class AsyncApiCoroutine(
    val context: PoolContext<*>,
    val callback: ((apiResult:ApiResult?,data:Any?)->Unit),
    val request: ApiRequest) {

    suspend fun invokeSuspend() {
        // the request itself runs on the pool's network dispatcher
        val result = withContext(Pool.NET) {
            AsyncApiWork(this@AsyncApiCoroutine).invokeSuspend()
        }
        // A null result means the context was not alive, so no callback fires.
        if(result!=null) {
            try {
                callback(result,context.get())
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

}
