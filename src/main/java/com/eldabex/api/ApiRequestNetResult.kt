/*
 * Sends an ApiRequest synchronously through its requestClient and turns the reply into an
 * ApiResult, or returns null when poolContext is not alive. GET sends only the built URL; any
 * other method posts either a multipart body with body as the "file" part or a plain form of
 * params. Both branches map a non-successful status, and any exception while building, sending or
 * parsing, to an ApiResult with ok false. The call blocks, which is why netAlso runs it on
 * Pool.NET.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

public suspend fun ApiRequest.netAlsoResult(poolContext: PoolContext<*>): ApiResult? {
    // Checked before sending so a dead context makes no request, and checked again after the reply
    // arrives.
    if (!poolContext.alive) return null

    val apiRequest: ApiRequest = this

    val result: ApiResult? = if (apiRequest.method == Method.GET) kotlin.run {
        kotlin.runCatching {
            val request = Request.Builder()
                    .url(apiRequest.buildUrl())
                    .build()
            // execute() blocks this thread until the response arrives; anything it throws is
            // caught by runCatching and handled in getOrElse.
            val rapiResponse = apiRequest.requestClient.newCall(request).execute()

            apiRequest.debug("get request finish, $request -> $rapiResponse")

            when {
                // A non-2xx status never reads the body, so closing here releases the connection.
                !rapiResponse.isSuccessful -> ApiResult().apply {
                    rapiResponse.close()
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
                !rapiResponse.isSuccessful -> ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
                else -> {
                    // The whole body is read as text and decoded with the shared adapter; a null
                    // body or null JSON throws through !!, which becomes the failure result below.
                    val contentStr = rapiResponse.body!!.string()
                    val result: ApiResult = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(contentStr)!!
                    result
                }
            }
        }.onFailure {
            apiRequest.error("get request error", it)
        }.getOrElse {
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    } else kotlin.run {
        kotlin.runCatching {
            // With a body, each params entry is added as an extra form-data part after the file;
            // null params leave only the file part.
            val params: RequestBody = if (apiRequest.body != null) {
                MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", apiRequest.body!!)
                        .let { param ->
                            param.apply {
                                apiRequest.params?.forEach {
                                    addFormDataPart(it.key, it.value)
                                }
                            }
                        }.build()
            } else {
                // Without a body, params become a url-encoded form; null params send an empty
                // form.
                FormBody.Builder().let { param ->
                    param.apply {
                        apiRequest.params?.forEach {
                            add(it.key, it.value)
                        }
                    }

                }.build()
            }

            val request = Request.Builder()
                    .post(params)
                    .url(apiRequest.buildUrl())
                    .build()
            val rapiResponse = apiRequest.requestClient.newCall(request).execute()
            apiRequest.debug("post request finish, $request -> $rapiResponse")
            when {
                !rapiResponse.isSuccessful -> ApiResult().apply {
                    rapiResponse.close()
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
                !rapiResponse.isSuccessful -> ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
                else -> {
                    val body = rapiResponse.body!!.bytes()
                    // Kotlin's String(ByteArray) decodes the bytes as UTF-8 before JSON parsing.
                    val contentStr = String(body)

                    val result: ApiResult = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(contentStr)!!

                    result
                }
            }
        }.onFailure {
            apiRequest.error("post request error", it)
        }.getOrElse {
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
    // If the context died during the request, the result is dropped and the caller gets null.
    return if (poolContext.alive) result else null
}
