/*
 * Performs one blocking HTTP call described by an ApiRequest and turns the outcome into a value of
 * T. invoke first checks that the pool context owned by the enclosing NetAlsoBody is still alive,
 * then builds either a GET or a form or multipart POST, executes it on the calling thread, and
 * parses a successful body with the shared JSON parser using the supplied Type. Non-success status
 * codes and any thrown error become an ApiResult with ok set to false and an ErrorInfo.
 * NetAlsoBody calls it inside Pool.NET so the blocking execute stays off its own context.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import java.lang.reflect.Type

internal class NetAlsoInlined<T, T1 : Any>(
    private val context: NetAlsoBody<T, T1>,
    private val request: ApiRequest,
    // Type the response body is parsed into
    private val type: Type
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(): T? {
        // Returns null without any network work once the pool context is no longer alive, and
        // NetAlsoBody then skips its callback.
        if (!context.context.alive) return null
        val result = if (request.method == Method.GET) {
            try {
                val req = Request.Builder().apply {
                    url(buildUrl(request))
                }.build()
                val call = request.requestClient.newCall(req)
                // execute blocks until the response arrives or fails.
                val response = call.execute()
                request.debug("get request finish, $req -> $response")
                if (!response.isSuccessful) {
                    // The body is never read on this path, so closing here releases the
                    // connection.
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                    }
                } else if (!response.isSuccessful) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                    }
                } else {
                    // A null body or a JSON null fails the !! checks, and the catch below turns
                    // that into a network_error result.
                    ApiResult.jsonParser.adapter<T>(type).fromJson(response.body!!.string())!!
                }
            } catch (throwable: Throwable) {
                // Catching Throwable sends IO errors, parse failures and adapter errors to the
                // same error result.
                request.error("get request error", throwable)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                }
            }
        } else {
            try {
                val build = when {
                    // With a body, a multipart form is sent: the body as a part named "file" with
                    // filename "file", then each param as a plain field.
                    request.body != null -> MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", request.body!!)
                        request.params?.forEach { (s, s2) ->
                            addFormDataPart(s, s2)
                        }
                    }.build()
                    else -> {
                        // Without a body, params become url-encoded form fields, and a null params
                        // map sends an empty form.
                        val builder = FormBody.Builder()
                        request.params?.forEach { (s, s2) ->
                            builder.add(s, s2)
                        }
                        builder.build()
                    }
                }
                val req = Request.Builder().apply {
                    post(build)
                }.url(buildUrl(request)).build()
                val call = request.requestClient.newCall(req)
                val response = call.execute()
                request.debug("post request finish, $req -> $response")
                if (!response.isSuccessful) {
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                    }
                } else if (!response.isSuccessful) {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                    }
                } else {
                    ApiResult.jsonParser.adapter<T>(type).fromJson(response.body!!.string())!!
                }
            } catch (throwable: Throwable) {
                request.error("post request error", throwable)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                }
            }
        }
        // Error results are ApiResult cast unchecked to T, so T is expected to be an
        // ApiResult type.
        return result as T
    }
}
