package com.eldabex.api

import kotlinx.coroutines.withContext

internal class AsyncApiCoroutine(
    val context: PoolContext<*>,
    val callback: ((apiResult:ApiResult?,data:Any?)->Unit),
    val request: ApiRequest) {

    suspend fun invokeSuspend() {
        // the request itself runs on the pool's network dispatcher
        val o = withContext(Pool.NET) {
            AsyncApiWork(this@AsyncApiCoroutine).invokeSuspend()
        }
        // A null result means the context died, so the callback is skipped; callback exceptions
        // are only printed.
        if(o!=null) {
            try {
                callback(o,context.get())
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }

}
