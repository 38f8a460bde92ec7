/*
 * Performs a blocking HTTP exchange for the parent's ApiRequest and turns each outcome into an
 * ApiResult. GET sends only the built URL; any other method posts either a multipart form or a
 * url-encoded form. A non-successful status or any thrown error becomes a failed result with an
 * ErrorInfo, and a successful body is parsed as JSON. The parent's context is checked before and
 * after the exchange.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class ApiRequestAsyncNetAlsoResult(
        private val parent: ApiRequestAsyncNetAlso) {

    suspend fun start(): ApiResult? {
        // If the context is already dead, no network call is made.
        if (!parent.context.alive) return null
        val request = parent.request
        val result = when (request.method) {
            Method.GET -> {
                try {
                val httpRequest = Request.Builder()
                    .url(request.buildUrl())
                    .build()
                val call = request.requestClient.newCall(httpRequest)
                val response = call.execute()
                // debug log of the finished exchange
                request.debug("get request finish, $httpRequest -> $response")
                // OkHttp counts only status codes 200 to 299 as successful; the unread body is
                // closed here.
                if (!response.isSuccessful) {
                    response.close()
                    ApiResult().also { it.ok = false; it.error = ErrorInfo("network_error", "无法访问服务") }
                } else if (!response.isSuccessful) {
                    ApiResult().also { result -> result.ok = false; result.error = ErrorInfo("request_error", "网络错误") }
                } else {
                    // string() reads and closes the body; a missing body or a JSON null makes !!
                    // throw, which is caught below.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            }catch (thr: Throwable) {
                // error log
                request.error("get request error", thr)
                // Catching Throwable sends connection failures and parse errors here, so none of
                // them reach startRequest.
                ApiResult().also { it.ok = false; it.error = ErrorInfo("network_error", "请求异常") }
            }
            }
            else -> {
                try {

                // With a body, the request is multipart/form-data: the body goes under field and
                // filename "file", and each param becomes a text part.
                val multipartBody = if (request.body != null) {
                    MultipartBody.Builder().also { multipartBody ->
                        multipartBody.setType(MultipartBody.FORM)
                        multipartBody.addFormDataPart("file", "file", request.body!!)
                        request.params?.forEach { (key, value) ->
                            multipartBody.addFormDataPart(key, value)
                        }
                    }.build()
                } else {
                    val formBody = FormBody.Builder()
                    // If params is null, an empty form is still posted.
                    request.params?.forEach { (key, value) ->
                        formBody.add(key, value)
                    }
                    formBody.build()
                }
                val httpRequest = Request.Builder()
                    .post(multipartBody)
                    .url(request.buildUrl())
                    .build()
                val call = request.requestClient.newCall(httpRequest)
                // This blocks the current thread; startRequest runs it inside
                // withContext(Pool.NET).
                val response = call.execute()
                request.debug("post request finish, $httpRequest -> $response")
                if (!response.isSuccessful) {
                    response.close()
                    ApiResult().also { it.ok = false; it.error = ErrorInfo("network_error", "无法访问服务") }
                } else if (!response.isSuccessful) {
                    ApiResult().also { result -> result.ok = false; result.error = ErrorInfo("request_error", "网络错误") }
                } else {
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            }catch (thr: Throwable) {
                request.error("post request error", thr)
                ApiResult().also { it.ok = false; it.error = ErrorInfo("network_error", "请求异常") }
            }
            }
        }
        // If the context died during the call, the result is dropped and the caller's callback is
        // not run.
        return if (parent.context.alive) result else null
    }

}
