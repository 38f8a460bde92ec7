// okhttp's own form encoding and FormBody constructor are internal to it.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Performs one blocking HTTP call for an ApiRequest and returns the parsed ApiResult. It returns
 * null when the pool context is not alive either before or after the call; apiRequestCallback runs
 * it on Pool.NET and skips a null result.
 */
internal suspend fun apiRequestBody(
    context: PoolContext<*>,
    request: ApiRequest
): ApiResult? {
    // Checking alive first means no network call is made for a context that is already gone.
    return if (context.alive) {
        // GET sends only the URL from buildUrl; every other method is sent as a POST with a body.
        val result = if (request.method == Method.GET) {
            try {
                val httpRequest = Request.Builder().url(request.buildUrl()).build()
                val call = request.requestClient.newCall(httpRequest)
                // execute blocks the calling thread until the response arrives, which is why the
                // caller moves this work onto the network pool.
                val response = call.execute()
                request.debug("get request finish, $httpRequest -> $response")
                // A non-2xx response is closed without reading its body and becomes a failed
                // result instead of an exception.
                if (!response.isSuccessful) {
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
                    // A null body, or JSON that parses to null, throws through !! and ends in the
                    // catch below.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            } catch (e: Throwable) {
                request.error("get request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        } else {
            try {
                // A non-null body selects multipart: the body goes in a part named "file" with
                // filename "file", and each param becomes an extra text part.
                val body = if (request.body != null) {
                    MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", request.body!!)
                        if (request.params != null) {
                            request.params.forEach {
                                addFormDataPart(it.key, it.value)
                            }
                        }
                    }.build()
                } else {
                    // Form-encoded names and values
                    val names = ArrayList<String>()
                    val values = ArrayList<String>()
                    if (request.params != null) {
                        request.params.forEach {
                            // Each param adds exactly one name and one value, keeping names and values
                            // index-aligned.
                            names.add(
                                with(HttpUrl) {
                                    // The key is percent-encoded for the characters in this set
                                    // because the FormBody constructor below takes names that are
                                    // already encoded. For example, "a&b" becomes "a%26b".
                                    it.key.canonicalize(0, it.key.length, " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                                    false, false, true, false, null)
                                }
                            )
                            values.add(
                                with(HttpUrl) {
                                    // The value is encoded in the same way as the key, so the
                                    // entry at index i in values belongs to the name at index i.
                                    it.value.canonicalize(0, it.value.length,
                                    " \"':;<=>@[]^`{}|/\\?#&!$(),~",
                                    false, false, true, false, null)
                                }
                            )
                        }
                    }
                    // When params is null, both lists are empty and the POST carries an empty
                    // form.
                    FormBody(names, values)
                }
                val httpRequest = Request.Builder().post(body).url(request.buildUrl()).build()
                val call = request.requestClient.newCall(httpRequest)
                val response = call.execute()
                request.debug("post request finish, $httpRequest -> $response")
                if (!response.isSuccessful) {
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
                request.error("post request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
        // Checked again because the context may have died during the blocking call, in which case
        // the result is dropped.
        if (context.alive) {
            result
        } else {
            null
        }
    } else null
}
