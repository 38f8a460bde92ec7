/*
 * Performs the HTTP exchange for an ApiRequest with no PoolContext check; asyncApi calls it on
 * Pool.NET. GET sends the built URL, and other methods POST either URL-encoded params or, when
 * body is set, a multipart form carrying it. Every failure path, decoding included, returns an
 * ApiResult with ok = false instead of throwing.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * T selects the JSON adapter, and the decoded value is cast to ApiResult; a T whose adapter yields
 * another type throws ClassCastException, which the catch turns into network_error.
 */
inline fun <reified T> ApiRequest.fetch(): ApiResult {
    return if (method == Method.GET) {
        try {
            Request.Builder()
                .url(buildUrl(this@fetch))
                .build()
                .let {
                    // This call blocks the current thread until the response arrives or fails.
                    val response = requestClient.newCall(it).execute()
                    debug("get request finish, $it -> $response")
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
                        // A successful status is decoded as ApiResult JSON; a decoding error
                        // falls through to the catch below.
                        ApiResult.jsonParser.adapter(T::class.java).fromJson(response.body!!.string()) as ApiResult
                    }
                }
        } catch (e: Throwable) {
            // The failure is logged against the request itself before an ok = false result with
            // network_error is returned.
            this@fetch.error("get request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    } else {
        try {
            Request.Builder()
                .post(if (body == null) {
                    // Without a file body, params are sent URL-encoded, and null params give an
                    // empty form.
                    FormBody.Builder().also {
                        params?.forEach { (key, value) ->
                            it.add(key,
                                   value)
                        }
                    }.build()
                } else {
                    // With a body, it is sent as a part named file with file name file, and each
                    // param follows as a plain form field.
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", body!!)
                        .also {
                            params?.forEach { (key, value) ->
                                it.addFormDataPart(key, value)
                            }
                        }.build()
                })
                .url(buildUrl(this@fetch))
                .build()
                .let {
                    val response = requestClient.newCall(it).execute()
                    debug("post request finish, $it -> $response")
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
                        // A null decode is not caught by the cast; it throws on the cast to the
                        // non-null ApiResult and ends in the catch below.
                        ApiResult.jsonParser.adapter(T::class.java).fromJson(response.body!!.string()) as ApiResult
                    }
                }
        } catch (e: Throwable) {
            this@fetch.error("post request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
