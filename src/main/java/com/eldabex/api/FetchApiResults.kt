/*
 * Sends each ApiRequest synchronously through its own OkHttp client and turns every outcome into
 * an ApiResult. fetch goes through the requests in order, sending GET ones to getRequest and all
 * others to postRequest, and returns null when the pool context is not alive. Both request methods
 * catch any Throwable, whether from building, executing or parsing, and return a failed ApiResult
 * instead, so one failing request does not stop the rest.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class FetchApiResults(
    private val poolContext: PoolContext<*>,
    private vararg val requests: ApiRequest
) {
    fun fetch(): List<ApiResult>? {

        // A context that is already dead skips every network call.
        if (!poolContext.alive) return null
        // The list holds one result per request, in request order.
        val list = mutableListOf<ApiResult>()
        for (request in requests) {
            val result = if (request.method == Method.GET) getRequest(request) else postRequest(request)
            list.add(result)
        }
        // Requests already sent still run to completion, but their results are dropped if the
        // context died during the loop.
        if (!poolContext.alive) return null

        return list
    }

    private fun getRequest(request: ApiRequest): ApiResult {

        // 网络请求
        val call = try {
            val url = buildUrl(request)
            val httpRequest = Request.Builder()
                .url(url)
                .build()
            // A failure up to this point, such as one thrown by buildUrl, becomes a network_error
            // result and nothing is sent.
            request.requestClient.newCall(httpRequest)
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

        // 获取返回结果
        try {
            val response = call.execute()
            request.debug("get request finish, ${call.request()} -> $response")

            // 无法访问服务
            if (!response.isSuccessful) return ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }

            // 失败结果
            if (!response.isSuccessful) return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }

            // A missing body becomes an empty string; if parsing returns null, the !! throws and
            // the catch below reports network_error.
            val responseString = response.body?.string() ?: ""

            // 返回结果
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(responseString)!!
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun postRequest(request: ApiRequest): ApiResult {

        // 网络请求
        val call = try {
            val postBody = request.body
            // With a body, a multipart form is sent: the body as part "file" with filename "file",
            // followed by each param as a text part.
            val body = if (postBody != null) {
                val type = MultipartBody.Builder().also {
                    it.setType(MultipartBody.FORM)
                    it.addFormDataPart("file", "file", postBody)
                    request.params?.forEach { (k, v) ->
                        it.addFormDataPart(k, v)
                    }
                }.build()
                type
            } else {
                // Without a body, the params go as a URL-encoded form, which is empty when params
                // is null.
                FormBody.Builder().also {
                    request.params?.forEach { (k, v) ->
                        it.add(k, v)
                    }
                }.build()
            }
            val url = buildUrl(request)
            val httpRequest = Request.Builder()
                .post(body)
                .url(url)
                .build()
            request.requestClient.newCall(httpRequest)
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

        // 获取返回结果
        try {
            // Response handling matches getRequest: a non-success status, a parse failure or any
            // exception each becomes a failed result.
            val response = call.execute()
            request.debug("post request finish, ${call.request()} -> $response")

            // 无法访问服务
            if (!response.isSuccessful) return ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }

            // 失败结果
            if (!response.isSuccessful) return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
            val responseString = response.body?.string() ?: ""

            // 返回结果
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(responseString)!!
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

}
