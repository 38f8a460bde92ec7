/*
 * Performs a blocking OkHttp call for an ApiRequest and turns the response into an ApiResult.
 * invokeSuspend picks GET or POST by the request method, and both paths build the URL with
 * buildUrl, execute it on the request's client and parse the JSON body. Non-success responses and
 * thrown errors become failed results built by error.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

internal class AsyncNetAlsoResult(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
) {

    // 调度方法，执行网络请求并返回结果
    fun invokeSuspend(): ApiResult? {
        // Checked before the call to skip a dead context, and again after, because the blocking
        // request may finish once the context has died; both cases return null.
        return if (context.alive) {
            val result = if (request.method == Method.GET) {
                getRequest(request)
            } else {
                postRequest(request)
            }
            if (context.alive) {
                result
            } else {
                null
            }
        } else {
            null
        }
    }

    // 处理 GET 请求
    private fun getRequest(request: ApiRequest): ApiResult = try {
        val httpRequest = Request.Builder()
            .url(buildUrl(request))
            .build()

        val response = request.requestClient
            .newCall(httpRequest)
            .execute()

        request.debug("get request finish, $httpRequest -> $response")

        if (response.isSuccessful) {
            if (response.isSuccessful) {
                // A null body or a null parse result throws here and goes to the catch, giving
                // network_error.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            } else {
                error("request_error", "网络错误")
            }
        } else {
            // Closes the unread body of a non-success response before returning the failure.
            response.close()
            error("network_error", "无法访问服务")
        }
    } catch (_e: Throwable) {
        request.error("get request error", _e)
        error("network_error", "请求异常")
    }

    // 处理 POST 请求
    private fun postRequest(request: ApiRequest): ApiResult = try {
        val requestBody = if (request.body != null) {
            // With a body, sends multipart form data: the body as the part named file, plus each
            // param as a text field.
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "file", request.body!!)
                .apply {
                    request.params?.forEach { (_k, _v) ->
                        addFormDataPart(_k, _v)
                    }
                }
                .build()
        } else {
            // Without a body, sends a url-encoded form of the params, and null params give an
            // empty form.
            FormBody.Builder()
                .apply {
                    request.params?.forEach { (_k, _v) ->
                        add(_k, _v)
                    }
                }
                .build()
        }

        val httpRequest = Request.Builder()
            .post(requestBody)
            .url(buildUrl(request))
            .build()

        val response = request.requestClient
            .newCall(httpRequest)
            .execute()

        request.debug("post request finish, $httpRequest -> ${response}")

        if (response.isSuccessful) {

            if (response.isSuccessful) {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            } else {
                error("request_error", "网络错误")
            }
        } else {
            response.close()
            error("network_error", "无法访问服务")
        }
    } catch (_e: Throwable) {
        request.error("post request error", _e)
        error("network_error", "请求异常")
    }

    // 构造一个失败的结果
    private fun error(code: String, message: String): ApiResult = ApiResult().apply {
        ok = false
        error = ErrorInfo(code, message)
    }
}
