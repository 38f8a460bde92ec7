package com.eldabex.api

import j.a.a.a.g1.l.H
import j.a.a.a.g1.l.e0
import kotlinx.coroutines.withContext

internal suspend fun netAlso(context: PoolContext, callback: (result: ApiResult, get: Any?) -> Unit, apiRequest: ApiRequest) {
    // The blocking execute() calls run under Pool.NET, not in the caller's context.
    val responsePair = withContext(Pool.NET) {
        netResult(context, apiRequest)
    }
    if (responsePair != null) {
        try {
            // Callback exceptions are caught and printed so they never escape netAlso; request
            // failures arrive here as ok=false results, not exceptions.
            callback(responsePair, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}


private fun netResult(
        context: PoolContext,
        request: ApiRequest
): ApiResult? {
    // Skips the request entirely when the context is already dead.
    if (!context.alive) {
        return null
    }
    val responsePair = when (request.method) {
        Method.GET -> getResult(request)
        else -> postResult(request)
    }
    // Checked again after the blocking call, so if the context died while waiting the result is
    // dropped and the callback never runs.
    if (!context.alive) {
        return null
    }
    return responsePair
}

private fun getResult(
        request: ApiRequest
): ApiResult {
    try {
        val call = okhttp3.Request.Builder().url(buildUrl(request)).build()
        val response = request.requestClient.newCall(call).execute()
        request.e0("get request finish, $call -> $response")
        // Only success codes are parsed; other statuses become ok=false with "network_error".
        if (response.isSuccessful) {
            return ApiResult.parse<ApiResult>(response)
        }else{
            return ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        request.H("get request error", e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }

}

private fun postResult(
        request: ApiRequest
): ApiResult {
    try {
        val requestBody : okhttp3.RequestBody
        // With a body, this sends multipart form data with the body as part "file" and params as
        // text fields; otherwise it sends a url-encoded form. Null params add no fields.
        if (request.body != null) {
            //文件请求
            val multipartBuilder = okhttp3.MultipartBody.Builder()
            multipartBuilder.setType(okhttp3.MultipartBody.FORM)
            multipartBuilder.addFormDataPart("file","file",request.body!!)
            request.params?.forEach {(key,value)->
                multipartBuilder.addFormDataPart(key,value)
            }
            requestBody=multipartBuilder.build()
        } else {
            val builder = okhttp3.FormBody.Builder()
            request.params?.forEach {(key,value)->
                builder.add(key,value)
            }
            requestBody = builder.build()
        }

        val call = okhttp3.Request.Builder().post(requestBody).url(buildUrl(request)).build()
        val response = request.requestClient.newCall(call).execute()
        request.e0("post request finish, $call -> $response")
        if (response.isSuccessful) {
            return ApiResult.parse<ApiResult>(response)

        }else{
            return ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        request.H("post request error", e)
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", "请求异常")
        }
    }
}
