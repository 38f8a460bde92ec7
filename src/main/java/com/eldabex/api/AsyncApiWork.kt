/*
 * Performs the HTTP call that an ApiRequest describes and turns the outcome into an ApiResult.
 * invokeSuspend checks the pool context's alive flag before and after the call, then picks
 * getRequest or postRequest. Each of those builds an OkHttp request with buildUrl and runs it
 * synchronously. It parses a successful body as JSON into an ApiResult. Non-2xx responses and
 * thrown errors become an ApiResult with ok=false and a network_error code.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

internal class AsyncApiWork(private val outer: AsyncApiCoroutine) {

    /**
     * Returns null rather than an error result when the context is dead before or after the
     * request, which tells AsyncApiCoroutine to skip the callback.
     */
    suspend fun invokeSuspend(): ApiResult? {
        return if (outer.context.alive) {
            val apiRequest = outer.request
            // Any method other than Method.GET goes through postRequest.
            var result = if (apiRequest.method == Method.GET) {
                getRequest(apiRequest)
            }else postRequest(apiRequest)
            // the context may have died while the request was running
            if(outer.context.alive)
                result
            else null
        } else {
            null
        }
    }

    private fun getRequest(apiRequest:ApiRequest): ApiResult {
        try {
            val requestBuilder = Request.Builder()
            val url = buildUrl(apiRequest)
            requestBuilder.url(url)
            val request = requestBuilder.build()
            val call = apiRequest.requestClient.newCall(request)
            // execute blocks the calling thread until the response headers arrive;
            // AsyncApiCoroutine runs this on Pool.NET so its caller is not blocked.
            val response = call.execute()
            apiRequest.debug("get request finish, $request -> $response")
            // isSuccessful means a status from 200 to 299; a 404, for example, is closed unread
            // and reported as network_error.
            if(!response.isSuccessful) {
                // The body is never read on this path, so closing it frees the connection.
                response.close()
                val apiResult=ApiResult()
                apiResult.ok=false
                apiResult.error=ErrorInfo("network_error","无法访问服务")
                return apiResult
            }
            if (response.isSuccessful) {
                return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            } else {
                val apiResult=ApiResult()
                apiResult.ok=false
                apiResult.error=ErrorInfo("request_error","网络错误")
                return apiResult
            }
        }
        catch (t: Throwable) {
            apiRequest.error("get request error", t)
            val apiResult=ApiResult()
            apiResult.ok=false
            apiResult.error=ErrorInfo("network_error", "请求异常")
            return apiResult
        }
    }

    private fun postRequest(apiRequest:ApiRequest): ApiResult {
        try {
            var requestBody: RequestBody
            // A non-null body makes the request a multipart form, sent as a part named "file" with
            // filename "file", with any params added as extra text parts.
            if (apiRequest.body != null) {
                val multipartBuilder = MultipartBody.Builder()
                multipartBuilder.setType(MultipartBody.FORM)
                multipartBuilder.addFormDataPart("file", "file", apiRequest.body!!)
                if (apiRequest.params != null) {
                    apiRequest.params?.apply {
                        forEach { entry ->
                            multipartBuilder.addFormDataPart(entry.key, entry.value)
                        }
                    }
                }
                requestBody= multipartBuilder.build()
            } else {
                // Without a body, params are sent as URL-encoded form fields; if params is null
                // the form is sent empty.
                val formBodyBuilder = FormBody.Builder()
                if (apiRequest.params != null) {
                    apiRequest.params?.apply {
                        forEach { entry ->
                            formBodyBuilder.add(entry.key, entry.value)
                        }
                    }
                }
                requestBody= formBodyBuilder.build()
            }
            val requestBuilder = Request.Builder()
            // The same buildUrl as for GET supplies the address; the parameters travel in the body
            // built above.
            requestBuilder.post(requestBody)
            requestBuilder.url(buildUrl(apiRequest))
            val request = requestBuilder.build()
            val call = apiRequest.requestClient.newCall(request)
            val response = call.execute()
            apiRequest.debug("post request finish, $request -> $response")
            if(!response.isSuccessful) {
                response.close()
                val apiResult=ApiResult()
                apiResult.ok=false
                apiResult.error=ErrorInfo("network_error","无法访问服务")
                return apiResult
            }
            if (response.isSuccessful) {
                return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            } else {
                val apiResult=ApiResult()
                apiResult.ok=false
                apiResult.error=ErrorInfo("request_error","网络错误")
                return apiResult
            }
        }
        catch (t: Throwable) {
            apiRequest.error("post request error", t)
            val apiResult=ApiResult()
            apiResult.ok=false
            apiResult.error=ErrorInfo("network_error", "请求异常")
            return apiResult
        }
    }
}
