/*
 * Offers three ways for UI code to send an ApiRequest. In every case request.fetch does the work
 * on the network pool and the callback receives the parsed result. The first form is launched on
 * GlobalScope and always calls back. The other two go through Pool.netAlso with the caller as
 * owner.
 */
package com.eldabex.api

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The entry points that screens and managers send a request through: the request runs on
// Pool.NET and its result comes back on the UI thread.

/** The result that a request's callback reads. */
class ApiCall(val result: ApiResult)

/**
 * Sends the request for a component that outlives pages: the callback always runs, with the
 * context's holder, which is empty once the context is gone; the answer is parsed as [T].
 */
inline fun <C : Any, reified T : ApiResult> asyncApi(context: C, request: ApiRequest, crossinline callback: ApiCall.(PoolContext<C>) -> Unit) {
    /**
     * The holder wraps the context now, so that the callback can later see whether the context is
     * still there.
     */
    val poolContext = PoolContext(context)
    /**
     * GlobalScope ties the coroutine to no page, so it runs to the end even after the context is
     * gone. Launching on Pool.UI puts the callback on that dispatcher.
     */
    GlobalScope.launch(Pool.UI) {
        // fetch<T> runs on Pool.NET, and the coroutine comes back to Pool.UI with its value.
        val result = withContext(Pool.NET) { request.fetch<T>() }
        try {
            ApiCall(result).callback(poolContext)
        } catch (e: Exception) {
            // A throwing callback is printed and dropped rather than failing the global coroutine;
            // an Error is not caught.
            e.printStackTrace()
        }
    }
}

/** Sends the request for a page: the callback runs, with the page, only while the page is alive. */
@JvmName("asyncApiFor")
fun <C : Any> C.asyncApi(request: ApiRequest, callback: (C?, ApiResult) -> Unit) =
    Pool.netAlso(this, { request.fetch<ApiResult>() }) { result, owner -> callback(owner, result) }

/** Sends the request for a page, parsing the answer as [T]; the callback runs only while the page is alive. */
inline fun <reified T : ApiResult> Any.asyncApi(request: ApiRequest, crossinline callback: (T) -> Unit) =
    Pool.netAlso(this, { request.fetch<T>() }) { result, _ -> if (result is T) callback(result) }
