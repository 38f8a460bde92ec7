/*
 * Runs one phone-binding account request and applies its outcome. The HTTP call runs on Pool.NET
 * through getResult for GET or postResult for any other method. Both turn the response into an
 * ApiResult via parseResponse and parseBody, and every error becomes a failed result. Back in the
 * caller's context, a failed result shows a toast only when no callback is set. A successful
 * AccountResponse updates the AccountManager. Any result is then handed to the callback.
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
import okhttp3.Request
import okhttp3.Response

/**
 * 绑定手机号
 */
internal suspend fun changePhone(poolContext: PoolContext<*>, request: ApiRequest, manager: AccountManager, caller: Caller) {
    // If poolContext is no longer alive, either before the call or after it returns, the result is
    // null and nothing below runs: no toast, no account update and no callback.
    val result = withContext(Pool.NET) {
        if (!poolContext.alive)
            return@withContext null

        when (request.method) {
            Method.GET -> getResult(request)
            else -> postResult(request)
        }.takeIf { poolContext.alive }
    }

    // Exceptions in this block are printed and swallowed. For example, result.user!! on a null
    // user throws here, and the callback is then skipped.
    try {
        result?.let {
            val context = poolContext.get() as Context?

            if (!result.ok) {
                // With a callback set, the caller handles the failure itself. Without one, the
                // toast also needs the pool context to still yield a Context.
                if (caller.callback == null && context != null) {
                    Toast.makeText(context, "绑定手机号失败，${result.error?.desc}", Toast.LENGTH_SHORT).show()
                }
            } else when (result) {
                is AccountResponse -> manager.updateAccountInfo(user = result.user!!)
            }

            // The callback gets failures and successes alike, after any account update.
            caller.callback?.invoke(result)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * execute() blocks, so this is only called inside withContext(Pool.NET). Any Throwable becomes
 * ok=false with network_error.
 */
private fun getResult(request: ApiRequest): ApiResult {
    return try {
        val httpRequest = Request.Builder().url(request.buildUrl()).build()
        val httpResponse = request.requestClient.newCall(httpRequest)
        val response = httpResponse.execute()

        request.debug("get request finish, $httpRequest -> $response")

        response.parseResponse()
    } catch (t: Throwable) {
        request.error("get request error", t)

        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }
}

/**
 * When request.body is present, it is sent as the multipart part "file" and params become string
 * parts. Otherwise params form a url-encoded body, which is empty when params is null.
 */
private fun postResult(request: ApiRequest): ApiResult {
    return try {
        val body = request.body?.let {
            MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)

                addFormDataPart("file", "file", it)

                request.params?.forEach { p ->
                    addFormDataPart(p.key, p.value)
                }
            }.build()
        } ?: FormBody.Builder().apply {
            request.params?.forEach { p ->
                add(p.key, p.value)
            }
        }.build()

        val httpRequest = Request.Builder()
                .post(body)
                .url(request.buildUrl())
                .build()
        val httpResponse = request.requestClient.newCall(httpRequest)
        val response = httpResponse.execute()

        request.debug("post request finish, $httpRequest -> $response")

        response.parseResponse()
    } catch (t: Throwable) {
        request.error("post request error", t)

        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }
}

/**
 * A non-2xx status, for example 404, closes the response and yields ok=false with network_error. A
 * 2xx response goes on to parseBody.
 */
private fun Response.parseResponse(): ApiResult {
    return if (isSuccessful) {
        parseBody()
    } else {
        close()
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "无法访问服务")
        }
    }
}

// Decodes the body as an account response; an unsuccessful status yields a request error.
private fun Response.parseBody(): ApiResult {
    return if (isSuccessful) {
        // A null body, or JSON that decodes to null, throws here. The try in getResult or
        // postResult turns that into network_error.
        ApiResult.jsonParser.adapter(AccountResponse::class.java).fromJson(body?.string()!!)!!
    } else {
        ApiResult().apply {
            ok = false
            error = ErrorInfo("request_error", "网络错误")
        }
    }
}
