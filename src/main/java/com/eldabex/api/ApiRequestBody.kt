package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import v.c0
import v.s_2
import v.v_2
import v.y

/**
 * Returns null when the context is not alive, either before sending or after the response;
 * otherwise always returns a result.
 */
internal suspend fun apiRequestBody(
    context: PoolContext<*>,
    request: ApiRequest
): ApiResult? {
    return if (context.alive) {
        // Any method other than GET is sent with a request body built below.
        val result = if (request.method == Method.GET) {
            try {
                val httpRequest = c0.a().g(request.buildUrl()).a()
                val call = request.requestClient.a(httpRequest)
                val response = call.a()
                debug(request, "get request finish, $httpRequest -> $response")
                if (!response.x()) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                } else if (!response.x()) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                } else {
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            } catch (e: Throwable) {
                // Catching Throwable turns every failure into a failed result with code
                // network_error instead of propagating it.
                error(request, "get request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        } else {
            try {
                // When a body is present it is added under the name file, with params added
                // alongside; otherwise only params are sent.
                val body = if (request.body != null) {
                    y.a().apply {
                        d(y.g)
                        b("file", "file", request.body)
                        if (request.params != null) {
                            request.params.forEach {
                                a(it.key, it.value)
                            }
                        }
                    }.c()
                } else {
                    // Form-encoded names and values
                    val en = ArrayList<String>()
                    val ev = ArrayList<String>()
                    // Null params leave both lists empty, so the request carries no fields.
                    if (request.params != null) {
                        request.params.forEach {
                            // Each param adds exactly one name and one value, keeping en and ev
                            // index-aligned.
                            en.add(
                                v_2.k.a(
                                    it.key, 0, it.key.length, " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                                    false, false, true, false, null
                                )
                            )
                            ev.add(
                                v_2.k.a(
                                    it.value, 0, it.value.length,
                                    " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                                    false, false, true, false, null
                                )
                            )
                        }
                    }
                    s_2(en, ev)
                }
                val httpRequest = c0.a().e(body).g(request.buildUrl()).a()
                val call = request.requestClient.a(httpRequest)
                val response = call.a()
                debug(request, "post request finish, $httpRequest -> $response")
                if (!response.x()) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                } else if (!response.x()) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                } else {
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            } catch (e: Throwable) {
                error(request, "post request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
        // Liveness is checked again because the context may die while the request runs; a late
        // result is dropped.
        if (context.alive) {
            result
        } else {
            null
        }
    } else null
}
