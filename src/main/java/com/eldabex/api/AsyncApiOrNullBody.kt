/*
 * Performs the HTTP call for an AsyncApiOrNullBlock and turns its outcome into an ApiResult. GET
 * requests send only the URL, and every other method posts either a form or a multipart body. HTTP
 * failures and thrown errors become an ApiResult with ok set to false and an ErrorInfo. Null is
 * returned when the context is no longer alive, and the block then skips its callback.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class AsyncApiOrNullBody(
        private val block: AsyncApiOrNullBlock
) {
    suspend fun invokeSuspend(): ApiResult? {
        // When the context is not alive the run block is skipped, no request is sent, and control
        // falls through to the null return.
        if (block.context.alive) run {
            val request = block.request
            if (request.method == Method.GET) {
                try {
                    val req = Request.Builder().url(buildUrl(request)).build()
                    // execute() blocks the calling thread; the block runs this on the Pool.NET
                    // dispatcher.
                    val response = request.requestClient.newCall(req).execute()
                    request.debug("get request finish, $req -> $response")
                    if (!response.isSuccessful) {
                        // Closing the response releases its connection, since the body is never
                        // read on this path.
                        response.close()
                        return ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                    return if (response.isSuccessful) {
                        // A null body or a JSON literal null fails the !! checks, and that error
                        // reaches the catch below as a network error.
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                } catch (e: Throwable) {
                    request.error("get request error", e)
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "请求异常")
                    }
                }
            } else {
                try {
                    // With no raw body, params become a URL-encoded form, and null params give an
                    // empty form.
                    val body: RequestBody = if (request.body == null) {
                        FormBody.Builder().apply {
                            request.params?.forEach { e -> add(e.key, e.value) }
                        }.build()
                    } else {
                        // The raw body becomes a part named "file" with filename "file", and each
                        // param is added as an extra text field.
                        MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                                "file", "file", request.body!!
                        ).apply {
                            request.params?.forEach { e -> addFormDataPart(e.key, e.value) }
                        }.build()
                    }
                    val req = Request.Builder().post(body).url(buildUrl(request)).build()
                    val responses = request.requestClient.newCall(req).execute()
                    request.debug("post request finish, $req -> $responses")
                    if (!responses.isSuccessful) {
                        responses.close()
                        return ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                    return if (responses.isSuccessful) {
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(responses.body!!.string())!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                } catch (e: Throwable) {
                    // Catching Throwable also covers JSON parse failures, not only I/O errors.
                    request.error("post request error", e)
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "请求异常")
                    }
                }
            }
        }
        return null
    }
}
