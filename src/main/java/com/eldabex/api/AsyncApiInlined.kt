package com.eldabex.api

import kotlinx.serialization.decodeFromString
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

// Runs the request on the network pool; a non-null result is handed to the callback with the context's value.
inline fun <reified T, C> asyncApi(context: PoolContext<C>, noinline callback: (ApiResult<T>, C) -> Unit, request: ApiRequest) =
    Pool.netAlso(context, callback) {
        requestForApiResult<T>(request)
    }

@PublishedApi
internal inline fun <reified T> requestForApiResult(request: ApiRequest): ApiResult<T> =
    when (request.method) {
        Method.GET -> {
            // The outer catch also covers failures in buildUrl or request building, so this
            // function returns a failed ApiResult instead of throwing into the pool.
            try {
                Request.Builder()
                    .url(request.buildUrl())
                    .build().let { httpRequest ->
                        request.requestClient.newCall(httpRequest).run {
                            try {
                                // execute() blocks, which is acceptable only because asyncApi runs
                                // this on the network pool.
                                execute().run {
                                    log(request, "get request finish, $httpRequest -> $this")
                                    // A non-2xx status yields a failed result without reading the
                                    // body.
                                    if (!isSuccessful) {
                                        ApiResult<T>().apply {
                                            ok = false
                                            error = ErrorInfo("network_error", "无法访问服务")
                                        }
                                    } else if (!isSuccessful) {
                                        ApiResult<T>().apply {
                                            ok = false
                                            error = ErrorInfo("request_error", "网络错误")
                                        }
                                    } else {
                                        // The whole body is read into a string and decoded as
                                        // ApiResult<T>; a decode error lands in the catch below as
                                        // a failed result.
                                        ApiResult.jsonParser.decodeFromString<ApiResult<T>>(body!!.string())
                                    }
                                }
                            } catch (t: Throwable) {
                                // Catches I/O errors, timeouts and JSON decode failures alike.
                                logError(request, "get request error", t)
                                ApiResult<T>().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        }
                    }
            } catch (t: Throwable) {
                logError(request, "get request error", t)
                ApiResult<T>().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
        else -> {
            try {
                (request.body?.run {
                    MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", this@run)
                        request.params?.forEach {
                            addFormDataPart(it.key, it.value)
                        }
                    }.build()
                } ?: FormBody.Builder().apply {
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
                                    log(request, "post request finish, $httpRequest -> $this")
                                    if (!isSuccessful) {
                                        ApiResult<T>().apply {
                                            ok = false
                                            error = ErrorInfo("network_error", "无法访问服务")
                                        }
                                    } else if (!isSuccessful) {
                                        ApiResult<T>().apply {
                                            ok = false
                                            error = ErrorInfo("request_error", "网络错误")
                                        }
                                    } else {
                                        ApiResult.jsonParser.decodeFromString<ApiResult<T>>(body!!.string())
                                    }
                                }
                            } catch (t: Throwable) {
                                logError(request, "post request error", t)
                                ApiResult<T>().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                logError(request, "post request error", t)
                ApiResult<T>().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
    }
