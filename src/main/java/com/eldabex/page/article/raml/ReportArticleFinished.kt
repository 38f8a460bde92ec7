/*
 * Sends one API request on the network pool and logs its outcome for an article footer card.
 * reportArticleFinished chooses GET or POST from request.method and runs the call on Pool.NET only
 * while poolContext is alive. getRequestResult and postRequestResult follow the same path: build
 * the OkHttp request and call, execute it synchronously, parse successful bodies through
 * parseResponse, and turn failures into an ApiResult with ok set to false. Failures are reported
 * through request's error log rather than thrown.
 */
package com.eldabex.page.article.raml

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Event
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * Nothing is returned; the result only feeds an INFO log under card.loggerTag, written when that
 * tag is loggable at INFO.
 */
internal suspend fun reportArticleFinished(poolContext: PoolContext<*>,
                                          request: ApiRequest,
                                          card: ArticleFooterCard,
                                          event: Event) {
    val result: ApiResult? = withContext(Pool.NET) {
        if (poolContext.alive) {
            val result = when (request.method) {
                Method.GET -> getRequestResult(request)
                else -> postRequestResult(request)
            }
            // alive is checked again because the blocking call may outlast the context; in that
            // case the result is dropped and nothing is logged.
            if (poolContext.alive) {
                result
            } else {
                null
            }
        } else {
            null
        }
    }
    if (result != null) {
        try {
            // The cast value is not used further; a failing cast or logging error is caught and
            // printed instead of reaching the caller.
            val context = (poolContext.get() as Context)
            val loggerTag = card.loggerTag
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user read finish article ${event.docId}, result ${result.ok}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

// Parses the body of a successful response; any other response becomes a failed result.
private fun parseResponse(response: Response): ApiResult =
        if (response.isSuccessful) {
            // Both non-null assertions throw if the body is missing or parses to null; the callers
            // catch that and return a network_error result.
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string()!!)!!
        } else {
            ApiResult().also {
                it.ok = false
                it.error = ErrorInfo("request_error", "网络错误")
            }
        }

private fun getRequestResult(request: ApiRequest): ApiResult {
    val httpRequest: Request
    val call: Call
    // Building the URL, request or call can throw; such a failure becomes a failed result before
    // any network I/O starts.
    try {
        httpRequest = okhttp3.Request.Builder()
                .url(buildUrl(request))
                .build()
        call = request.requestClient.newCall(httpRequest)
    } catch (e: Throwable) {
        request.error("get request error", e)
        return ApiResult().also {
            it.ok = false
            it.error = ErrorInfo("network_error", "请求异常")
        }
    }
    return try {
        // execute blocks the calling thread, which is why reportArticleFinished runs this inside
        // Pool.NET.
        val response = call.execute()
        request.debug("get request finish, $httpRequest -> $response")
        if (response.isSuccessful) {
            parseResponse(response)
        } else {
            // The body of a non-success response is never read, so the response is closed here.
            response.close()
            ApiResult().also {
                it.ok = false
                it.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        request.error("get request error", e)
        ApiResult().also {
            it.ok = false
            it.error = ErrorInfo("network_error", "请求异常")
        }
    }
}

private fun postRequestResult(request: ApiRequest): ApiResult {
    val httpRequest: Request
    val call: Call
    try {
        // With a body, the request is multipart: the body is sent as a part named "file" with
        // filename "file", and each param becomes a text part. Without a body, params go into a
        // url-encoded form. Null params add no fields, so a POST with neither body nor params
        // sends an empty form.
        val requestBody = when {
            request.body != null -> {
                val builder = okhttp3.MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { (key, value) ->
                    builder.addFormDataPart(key, value)
                }
                builder.build()
            }
            else -> {
                val builder = FormBody.Builder()
                request.params?.forEach { (key, value) ->
                    builder.add(key, value)
                }
                builder.build()
            }
        }
        httpRequest = okhttp3.Request.Builder()
                .post(requestBody)
                .url(buildUrl(request))
                .build()
        call = request.requestClient.newCall(httpRequest)
    } catch (e: Throwable) {
        request.error("post request error", e)
        return ApiResult().also {
            it.ok = false
            it.error = ErrorInfo("network_error", "请求异常")
        }
    }
    // Execution and error mapping match getRequestResult; only the log text differs.
    return try {
        val response = call.execute()
        request.debug("post request finish, $httpRequest -> $response")
        if (response.isSuccessful) {
            parseResponse(response)
        } else {
            response.close()
            ApiResult().also {
                it.ok = false
                it.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        ApiResult().also {
            it.ok = false
            it.error = ErrorInfo("network_error", "请求异常")
        }
    }
}
