/*
 * Sends a request for account data off the main thread and hands the parsed result to the caller's
 * callback. run moves to Pool.NET, where the private worker checks that the pool context is alive,
 * sends a GET or a POST through the request's OkHttp client and parses the reply as an
 * AccountResponse. Unlike the phone login path, it shows nothing to the user and updates no
 * session. Every non-null result, successful or failed, goes straight to the callback. Transport
 * failures, non-2xx replies and parse errors arrive as ApiResult values with ok false and an error
 * code.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context

import com.eldabex.api.AccountResponse
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl


import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request.Builder
import okhttp3.RequestBody
import okhttp3.Response

class WechatInfoFetcher(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val caller: Caller,
) {
    suspend fun run() {
        // A null result means the pool context died before or during the request, so the callback
        // is not called.
        val result = withContext(Pool.NET) { WechatRequestWorker(poolContext, request).run() }
        if (result != null) {
            try {
                // A held object that is neither null nor a Context throws here and is caught
                // below, which also skips the callback.
                val context = poolContext.get() as Context?
                caller.callback?.invoke(result)
            } catch (e: Exception) {
                // Exceptions from the callback are only printed, and run returns normally.
                e.printStackTrace()
            }
        }
    }
}

/**
 * Blocks on network I/O on whatever thread calls it; WechatInfoFetcher calls it inside Pool.NET.
 */
private class WechatRequestWorker(private val poolContext: PoolContext<*>, private val request: ApiRequest) {
    // Yields null when the pool context is gone before or after the request.
    fun run(): ApiResult? {
        return if (poolContext.alive) {
            // The alive check runs a second time after the call, so a context that died
            // mid-request discards the result.
            execute().takeIf { poolContext.alive }
        } else null
    }
    private fun execute(): ApiResult {
        // Any method other than GET is sent as a POST.
        return if (request.method == Method.GET) {
            getRequest()
        } else {
            postRequest()
        }
    }
    private fun getRequest(): ApiResult {
        try {
            val httpRequest = Builder().url(request.buildUrl()).build()
            val httpCall = request.requestClient.newCall(httpRequest)
            // Blocks until a reply arrives; an IOException lands in the catch below as a
            // network_error result.
            val response = httpCall.execute()
            request.debug("get request finish, $httpRequest -> $response")
            return if (response.isSuccessful) {
                if (response.isSuccessful) {
                    parseBody(response)
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // Closes the unread reply to release its connection; on success, parseBody reads
                // the body to the end, which closes it.
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (t: Throwable) {
            // Throwable is caught, so parse failures from parseBody also become a network_error
            // result.
            request.error("get request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
    private fun postRequest(): ApiResult {
        try {
            val requestBody: RequestBody
            // With a body, the request is multipart: the body goes in part "file" with filename
            // "file", followed by each param as a text part. Otherwise the params are URL-encoded,
            // giving an empty form when params is null.
            if (request.body != null) {
                val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                multipartBuilder.addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { (key, value) ->
                    multipartBuilder.addFormDataPart(key, value)
                }
                requestBody = multipartBuilder.build()
            } else {
                val formBodyBuilder = FormBody.Builder()
                request.params?.forEach { (key, value) ->
                    formBodyBuilder.add(key, value)
                }
                requestBody = formBodyBuilder.build()
            }
            val httpRequest = Builder().post(requestBody).url(request.buildUrl()).build()
            val httpCall = request.requestClient.newCall(httpRequest)
            val response = httpCall.execute()
            request.debug("post request finish, $httpRequest -> $response")

            // A non-2xx status returns a network_error result before any parsing.
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return if (response.isSuccessful) {
                parseBody(response)
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (t: Throwable) {
            request.error("post request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
    private fun parseBody(response: Response): ApiResult {
        // Every reply is parsed as AccountResponse; a missing body or a JSON null throws and ends
        // up as a network_error result.
        val adapter = ApiResult.jsonParser.adapter(AccountResponse::class.java)
        return adapter.fromJson(response.body!!.string())!!
    }
}
