/*
 * Sends an ApiRequest over OkHttp for a PoolContext and turns the outcome into an ApiResult, or
 * null when the context is no longer alive. GET requests carry only the built URL; all other
 * methods POST either a multipart form with the file body plus params, or a URL-encoded form of
 * params. Successful responses are parsed as JSON through ApiResult.jsonParser, while non-success
 * responses and thrown errors become failed results carrying an ErrorInfo. The alive flag is
 * checked both before and after the request.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * A dead context returns null at once, without building or sending any request.
 */
suspend fun ApiRequest.apiResult(context: PoolContext<*>): ApiResult? {
    return if (context.alive) {
        val result = if (method === Method.GET) {
            try {
                val req = Request.Builder().url(buildUrl(this)).build()
                // execute() blocks the calling thread until the response or a failure arrives.
                val response = requestClient.newCall(req).execute()
                debug("get request finish, $req -> $response")
                when {
                    !response.isSuccessful -> {
                        // The body is never read on this path, so the response is closed here to
                        // release its connection.
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                    response.isSuccessful -> {
                        // A missing body is parsed as an empty string; a parse exception, or a
                        // null result hitting the !! operator, falls to the catch below.
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string() ?: "")!!
                    }
                    else -> {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable turns both I/O and JSON parsing failures into the same
                // network_error result.
                error("get request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        } else {
            try {
                val reqbody = when {
                    // With a body present, the file goes in a part named "file" with filename
                    // "file", and any params follow as extra form fields.
                    body != null -> {
                        val file = body
                        MultipartBody.Builder().apply {
                            setType(MultipartBody.FORM)
                            addFormDataPart("file", "file", file!!)
                            params?.forEach { (key, value) ->
                                addFormDataPart(key, value)
                            }
                        }.build()
                    }
                    else -> {
                        // Without a body, params are sent URL-encoded; null params give an empty
                        // form.
                        FormBody.Builder().apply {
                            params?.forEach { (key, value) ->
                                add(key, value)
                            }
                        }.build()
                    }
                }
                // Every method other than GET is sent as POST.
                val req = Request.Builder().post(reqbody).url(buildUrl(this)).build()
                val response = requestClient.newCall(req).execute()
                debug("post request finish, $req -> $response")
                // Response handling mirrors the GET branch.
                when {
                    !response.isSuccessful -> {
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                    response.isSuccessful -> {
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string() ?: "")!!
                    }
                    else -> {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
            } catch (e: Throwable) {
                error("post request error", e)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
        // A context that died while the request ran gets no result
        if (context.alive) result else null
    } else null
}
