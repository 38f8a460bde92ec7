/*
 * Runs an ApiRequest over HTTP and turns every outcome into an ApiResult, guarded by a PoolContext
 * whose alive flag is checked before and after the network call. asyncApi launches a coroutine
 * that fetches on Pool.NET and hands the result, with the context's value, to a callback.
 * ApiRequestCall does the same work on the calling thread, choosing GET or a form or multipart
 * POST. In both paths a null result means only that the context stopped being alive; failures in
 * building the request, transport, HTTP status and decoding become an ApiResult with ok = false
 * and an error code.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody


inline fun <reified T, C : Any> CoroutineScope.asyncApi(poolContext: PoolContext<C>,
                                                         request: ApiRequest,
                                                         crossinline callback: (ApiResult, C?) -> Unit) = launch {
    // The request runs on the network pool; its result is dropped once the context is no longer alive.
    val result = withContext(Pool.NET) {
        if (poolContext.alive) {
            val fetched = request.fetch<T>()
            if (poolContext.alive) fetched else null
        } else null
    }

    // After withContext returns, this runs back in the launching scope's context, not on Pool.NET;
    // a dead context skips the callback entirely, so the caller gets no call rather than a failure
    // result.
    if (result != null) {
        try {
            // poolContext.get() may still be null here, which is why the callback takes C?.
            callback(result, poolContext.get())
        } catch (e: Exception) {
            // Exceptions from the callback are printed and swallowed, so a throwing callback does
            // not fail the launched job.
            e.printStackTrace()
        }
    }
}

/**
 * OkHttp's execute blocks the calling thread, so execute and invokeSuspend must run on a thread
 * that can wait on network I/O.
 */
class ApiRequestCall internal constructor(
    private val request: ApiRequest,
    private val poolContext: PoolContext<*>
) {

    /**
     * Same as the primary constructor, with the two arguments in the other order.
     */
    internal constructor(context: PoolContext<*>, apiRequest: ApiRequest) : this(apiRequest, context)

    fun execute(): ApiResult? {
        if (!poolContext.alive) return null
        // Any method other than GET goes through postRequest.
        val result = if (request.method == Method.GET) getRequest() else postRequest()
        // the context may have been released while the request was running
        return if (poolContext.alive) result else null
    }

    private fun getRequest(): ApiResult {
        // Building the request, including buildUrl, is guarded on its own, so a bad URL yields a
        // network_error result without any network call.
        val req = try {
            Request.Builder()
                .url(buildUrl(request))
                .build()
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        try {
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.debug("get request finish, $req -> $response")
            // A non-2xx status closes the response, because its body is never read, and reports
            // network_error.
            return if (!response.isSuccessful) {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            } else if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            } else {
                // If the adapter returns null, the !! throws and the catch below turns it into a
                // network_error result.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            }
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

    }

    private fun postRequest(): ApiResult {
        val req = try {
            // A file body forces a multipart form: the body goes in a part named file with file
            // name file, followed by each param as a plain field. Without a body, params are sent
            // URL-encoded, and null params give an empty form.
            val body: RequestBody = if(request.body!=null){
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart("file", "file", request.body!!)
                request.params?.forEach {
                    builder.addFormDataPart(it.key, it.value)
                }
                builder.build()
            }else {
                val formBuilder = FormBody.Builder()
                request.params?.forEach {
                    formBuilder.add(it.key, it.value)
                }
                formBuilder.build()
            }
            // The body is built before the URL, so a failure in either one lands in the same
            // catch.
            Request.Builder().apply {
                post(body)
            }.url(buildUrl(request)).build()
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        try {
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.debug("post request finish, $req -> $response")
            return if (!response.isSuccessful) {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            } else if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            } else {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            }
        } catch (e: Throwable) {
            // Transport, status-read and decoding errors all end here with the same network_error
            // code that request-building failures use.
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    /**
     * The same call as [execute], for the coroutine callers: null only when the context is not
     * alive, before or after the call; any other failure becomes an ApiResult with ok = false.
     */
    suspend fun invokeSuspend(): ApiResult? = execute()
}
