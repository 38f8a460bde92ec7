package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * 直接连接服务器
 * */
internal suspend fun fetchNetResult(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    // A dead context returns null without any network call.
    if (!context.alive) return null
    return if (request.method == Method.GET) {
        try {

            val httpReq = Request.Builder()
                .url(buildUrl(request)).build()

            val call = request.requestClient.newCall(httpReq)
            // execute() blocks; asyncApiNet runs this on Pool.NET.
            val response = call.execute()

            request.debug("get request finish, $httpReq -> $response")

            // Any non-2xx status becomes network_error without reading the body.
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("request_error", "网络错误")
                }
            }
            // A missing body throws here and is reported through the catch as 请求异常.
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
        } catch (any: Throwable) {
            request.error("get request error", any)
            ApiResult().apply {
                ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    } else {
        try {
            val body = if (request.body != null) {
                // With a body, sends a multipart form: the body as part "file", params as extra
                // text parts.
                val second = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "file", request.body!!)
                request.params?.forEach {
                    second.addFormDataPart(it.key, it.value)
                }
                second.build()
            } else {
                // Without a body, params go url-encoded; null params send an empty form.
                val builder = FormBody.Builder()
                request.params?.forEach {
                    builder.add(it.key, it.value)
                }
                builder.build()
            }

            val httpReq: Request = Request.Builder()
                .post(body)
                .url(buildUrl(request)).build()

            val call: Call = request.requestClient.newCall(httpReq)
            val response: Response = call.execute()

            request.debug("post request finish, $httpReq -> $response")

            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("request_error", "网络错误")
                }
            }
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
        } catch (any: Throwable) {
            request.error("post request error", any)
            ApiResult().apply {
                ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
