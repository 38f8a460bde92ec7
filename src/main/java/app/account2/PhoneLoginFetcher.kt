/*
 * Sends a login request off the main thread and acts on its outcome. run moves to the Pool.NET
 * dispatcher, where the private worker checks that the pool context is alive, sends a GET or a
 * POST through the request's OkHttp client and turns the reply into an ApiResult. Once back in the
 * calling context, a failed result shows a toast only when no callback is set and a Context is
 * present. A successful AccountResponse updates the account session, and the callback then gets
 * the result in both cases. Transport failures, non-2xx replies and parse errors become results
 * with ok false and an error code, not exceptions.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import android.widget.Toast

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

class PhoneLoginFetcher(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val accountSession: AccountManager,
    private val caller: Caller,
) {
    suspend fun run() {
        // A null result means the pool context died, so nothing is shown, stored or passed to the
        // callback.
        val result = withContext(Pool.NET) { PhoneLoginRequestWorker(poolContext, request).run() }
        if (result != null) {
            try {
                // A null held object only suppresses the toast; a non-null object that is not a
                // Context throws here and is caught below, so the callback is skipped.
                val context = poolContext.get() as Context?
                if (!result.ok) {
                    if (caller.callback == null && context != null) {
                        Toast.makeText(context, "登录失败，${result.error?.desc}", Toast.LENGTH_SHORT).show()
                    }
                } else if (result is AccountResponse) {
                    // user is asserted non-null, so a successful AccountResponse without a user
                    // throws here, is caught below and never reaches the callback.
                    accountSession.updateAccountInfo(result.token, result.user!!)
                }
                // Runs after the session update, so the callback sees the stored account info.
                caller.callback?.invoke(result)
            } catch (e: Exception) {
                // Exceptions from the toast, the session update or the callback are only printed,
                // and run returns normally.
                e.printStackTrace()
            }
        }
    }
}

/**
 * Does blocking HTTP work on whatever thread calls it; PhoneLoginFetcher calls it inside Pool.NET.
 */
private class PhoneLoginRequestWorker(private val poolContext: PoolContext<*>, private val request: ApiRequest) {
    // Yields null when the pool context is gone before or after the request.
    fun run(): ApiResult? {
        return if (poolContext.alive) {
            // takeIf drops a finished result if the context died while the call was in flight.
            execute().takeIf { poolContext.alive }
        } else null
    }
    private fun execute(): ApiResult {
        // Every method other than GET is sent as a POST.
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
                // Closes the unread reply to free its connection; on success, parseBody reads the
                // whole body with string(), which also closes it.
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (t: Throwable) {
            // Throwable is caught, so JSON or null errors from parseBody also come back as a
            // network_error result.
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
            // With a body, the request is a multipart form: the body as part "file" with filename
            // "file", then each param as a text part. Without a body, the params form a
            // URL-encoded form, which is empty when params is null.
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
        // Replies are always parsed as AccountResponse; a missing body or a JSON null throws, and
        // the caller's catch turns that into an error result.
        val adapter = ApiResult.jsonParser.adapter(AccountResponse::class.java)
        return adapter.fromJson(response.body!!.string())!!
    }
}
