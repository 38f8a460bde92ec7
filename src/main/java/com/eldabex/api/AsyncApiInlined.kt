/*
 * Sends one HTTP call described by an ApiRequest through OkHttp, blocking, and always turns the
 * outcome into an ApiResult instead of throwing. asyncApi hands that blocking work to
 * Pool.netAlso, together with the context's value and the callback. GET requests carry only the
 * built URL. Every other method is sent as a POST, either multipart or form-encoded. On success
 * the body is decoded as T and cast to ApiResult. Every failure becomes a result with ok set to
 * false and an ErrorInfo.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

// Runs the request on the network pool; a non-null result is handed to the callback with the context's value.
inline fun <reified T, C : Any> asyncApi(context: PoolContext<C>, noinline callback: (ApiResult, C?) -> Unit, request: ApiRequest) =
    Pool.netAlso(context.get(), {
        // The reified T is needed here so that T::class.java can pick the JSON adapter at the call
        // site.
        requestForApiResult<T>(request)
    }, callback)

@PublishedApi
internal inline fun <reified T> requestForApiResult(request: ApiRequest): ApiResult =
    when (request.method) {
        Method.GET -> {
            try {
                // buildUrl and the builder run inside the outer try. An error in building the URL
                // therefore becomes the failure result at the outer catch.
                Request.Builder()
                    .url(request.buildUrl())
                    .build().let { httpRequest ->
                        request.requestClient.newCall(httpRequest).run {
                            try {
                                // execute runs synchronously on the calling thread, which is why
                                // this is run on the network pool.
                                execute().run {
                                    request.debug("get request finish, $httpRequest -> $this")
                                    // OkHttp counts only status codes 200 to 299 as successful. A
                                    // 404, for example, yields network_error without reading the
                                    // body.
                                    if (!isSuccessful) {
                                        ApiResult().apply {
                                            ok = false
                                            error = ErrorInfo("network_error", "无法访问服务")
                                        }
                                    } else if (!isSuccessful) {
                                        ApiResult().apply {
                                            ok = false
                                            error = ErrorInfo("request_error", "网络错误")
                                        }
                                    } else {
                                        // The whole body is read into a string and decoded as
                                        // ApiResult; a decode error lands in the catch below as
                                        // a failed result.
                                        ApiResult.jsonParser.adapter(T::class.java).fromJson(body!!.string()) as ApiResult
                                    }
                                }
                            } catch (t: Throwable) {
                                // Catches I/O errors from execute and decode errors. A null from
                                // fromJson also lands here, because the cast to the non-null
                                // ApiResult throws.
                                request.error("get request error", t)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        }
                    }
            } catch (t: Throwable) {
                // Catches failures raised before the call is made, such as an invalid URL.
                request.error("get request error", t)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
        else -> {
            // Any method other than GET takes this branch and is sent as a POST.
            try {
                (request.body?.run {
                    // When request.body is set, it becomes a part named "file" with the file name
                    // "file". Each param is added as a further text part.
                    MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", this@run)
                        request.params?.forEach {
                            addFormDataPart(it.key, it.value)
                        }
                    }.build()
                } ?: FormBody.Builder().apply {
                    // Without a body, the params are form-encoded. A null params map yields an
                    // empty form.
                    request.params?.forEach {
                        add(it.key, it.value)
                    }
                }.build()).run {
                    Request.Builder().apply {
                        post(this@run)
                        url(request.buildUrl())
                    }.build().let { httpRequest ->
                        request.requestClient.newCall(httpRequest).run {
                            try {
                                execute().run {
                                    request.debug("post request finish, $httpRequest -> $this")
                                    if (!isSuccessful) {
                                        ApiResult().apply {
                                            ok = false
                                            error = ErrorInfo("network_error", "无法访问服务")
                                        }
                                    } else if (!isSuccessful) {
                                        ApiResult().apply {
                                            ok = false
                                            error = ErrorInfo("request_error", "网络错误")
                                        }
                                    } else {
                                        // The decode is the same as for GET. If T's adapter does
                                        // not produce an ApiResult, the cast throws and the catch
                                        // below returns a failure.
                                        ApiResult.jsonParser.adapter(T::class.java).fromJson(body!!.string()) as ApiResult
                                    }
                                }
                            } catch (t: Throwable) {
                                request.error("post request error", t)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Catches errors from assembling the multipart or form body, or from building the
                // URL.
                request.error("post request error", t)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
    }
