/*
 * Does the same work as the ApiCallbackLambda pair, written as an ordinary suspend function.
 * invoke switches to Pool.NET and runs the inner Body. Back on the caller's dispatcher, it passes
 * a non-null result and the context's current value to the callback. Body checks the context
 * before and after a blocking OkHttp call, builds a GET or a POST with a multipart or form body,
 * and turns every outcome into an ApiResult. Body never throws; only a dead context makes it
 * return null, and null skips the callback.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import kotlinx.coroutines.withContext

/**
 * Holds one request, the context it belongs to and the callback. Each call to invoke sends the
 * request again.
 */
class AsyncApiNetAlsoCall(
    val context: PoolContext<*>,
    val callback: (ApiResult, Any?) -> Unit,
    val request: ApiRequest,
) {
    /**
     * Must be called from a coroutine; the callback runs on the dispatcher of that caller.
     */
    suspend fun invoke() {
        // The request blocks on the Pool.NET dispatcher, and the callback runs only after control
        // returns to the caller's context.
        val result = withContext(Pool.NET) { Body(request).invoke() }
        // null means the context was dead before or after the request, and then nothing is called.
        if (result != null) {
            try {
                // context.get() is read only after the request has returned.
                callback(result, context.get())
            } catch (e: Exception) {
                // Exceptions from the callback are printed and swallowed, so invoke returns
                // normally.
                e.printStackTrace()
            }
        }
    }

    /**
     * Declared inner so that it reads the enclosing context for both alive checks.
     */
    private inner class Body(val request: ApiRequest) {
        fun invoke(): ApiResult? = run {
            // If the context is not alive, no request is sent at all.
            if (context.alive) {
                // Any method other than GET is sent as a POST.
                if (request.method == Method.GET) {
                    val result = try {
                        // With no method set, the builder makes a GET to the url that buildUrl
                        // gives for the request.
                        val client: Request = Request.Builder().apply {
                            url(buildUrl(request))
                        }.build()
                        // execute blocks the Pool.NET thread, and let hands the response on as it.
                        request.requestClient.newCall(client).execute().let {
                            // Logs both the built request and the response.
                            request.debug("get request finish, $client -> $it")
                            // For a non-2xx response, a failed ApiResult is built without reading
                            // the body.
                            if (!it.isSuccessful) {
                                // The connection is released here, because this branch never reads
                                // the body.
                                it.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "无法访问服务")
                                }
                            } else if (!it.isSuccessful) {
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("request_error", "网络错误")
                                }
                            } else {
                                // A parse failure or a null body throws here and ends up in the
                                // catch below.
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(it.body!!.string())!!
                            }
                        }
                    } catch (e: Throwable) {
                        // The throwable goes to the log under the GET tag, and the caller gets the
                        // generic network_error result.
                        request.error("get request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                    // The context is checked again after the blocking call, so a context that died
                    // during the request yields null and the callback is skipped.
                    if (context.alive) result else null
                } else {
                    // Everything except GET is sent as a POST with a body.
                    val result = try {
                        // A body is sent as a multipart part named "file" with the params as extra
                        // fields. Without a body, the params go as a url-encoded form, which is
                        // empty when params is null.
                        fun createFileBody(body: RequestBody?): RequestBody {
                            // Example: a body with params {a=1} gives two parts, the file and then
                            // field a. No body and null params give an empty form.
                            return if (body != null) {
                                MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                                    addFormDataPart(
                                        "file",
                                        "file",
                                        body
                                    )
                                    // Params are added after the file part, in the map's iteration
                                    // order.
                                    request.params?.forEach {
                                        addFormDataPart(it.key, it.value)
                                    }
                                }.build()
                            } else {
                                FormBody.Builder().apply {
                                    request.params?.forEach {
                                        add(it.key, it.value)
                                    }
                                }.build()
                            }
                        }

                        // A POST to the same url that a GET of this request would use.
                        val client: Request = Request.Builder().apply {
                            post(createFileBody(request.body))
                            url(buildUrl(request))
                        }.build()
                        // Same mapping as GET: a non-2xx response is closed and reported as
                        // failed, and a 2xx response is parsed.
                        request.requestClient.newCall(client).execute().let {
                            request.debug("post request finish, $client -> $it")
                            if (!it.isSuccessful) {
                                it.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "无法访问服务")
                                }
                            } else if (!it.isSuccessful) {
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("request_error", "网络错误")
                                }
                            } else {
                                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(it.body!!.string())!!
                            }
                        }
                    } catch (e: Throwable) {
                        // Logged under the POST tag, with the same generic failure as GET.
                        request.error("post request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                    // A context that died while the POST was blocking yields null, so the callback
                    // is skipped.
                    if (context.alive) result else null
                }
            } else null
        }
    }
}
