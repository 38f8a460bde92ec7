/*
 * Performs one log-server request for AnalyticsTracker inside a coroutine. sendToLogServer
 * switches to the network pool, fetch picks GET or POST from the request's method, and the outcome
 * is only logged through the tracker. The PoolContext is checked before and after the blocking
 * call, so a result is dropped once the context is no longer alive. Both request helpers turn
 * every failure into an ApiResult with ok set to false instead of throwing.
 */
package app.analytics

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.info

/**
 * params holds the event map and is read only to name the event in the log line.
 */
internal class SendLogCoroutine(
    private val context: PoolContext<Context>,
    private val request: ApiRequest,
    private val tracker: AnalyticsTracker,
    private val params: Map<String,String>
) {
    suspend fun sendToLogServer() {
        // 事件发送到服务器
        val result = withContext(Pool.NET) { fetch() }
        if (result != null) {
            // Any exception from the context access or from the log call is printed, not passed on
            // to the launching scope.
            try {
                context.get()
                tracker.info {
                    "event ${params["event"]} send to log server finish, " +
                            "result is ${result.ok}"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun fetch(): ApiResult? {
        if (!context.alive) return null
        val request = request
        // Every method other than GET is sent as POST; AnalyticsTracker always builds POST.
        val result = if (request.method == Method.GET)
            request.getRequest()
        else request.postRequest()
        if (!context.alive) return null
        return result
    }

    private fun ApiRequest.getRequest(): ApiResult {
        return try {
            val httpRequest = Request.Builder().apply {
                url(buildUrl())
            }.build()
            // execute() blocks the calling thread, which is why fetch runs on Pool.NET.
            val response = requestClient.newCall(httpRequest).execute()
            this.debug("get request finish, $httpRequest -> $response")
            // A non-2xx status closes the response and returns a network_error result without
            // reading the body.
            if (!response.isSuccessful)
                return ApiResult().apply {
                    response.close()
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }

            if (response.isSuccessful)
                // A null body or a null parse result fails the !! checks and ends in the catch
                // below.
                ApiResult.jsonParser.adapter(ApiResult::class.java)
                    .fromJson(response.body?.string()!!)!!
            else ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        } catch (t: Throwable) {
            this.error("get request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }


    private fun ApiRequest.postRequest(): ApiResult {
        return try {
            // With a body, a multipart form is built holding it as a part named file plus every
            // param. Otherwise the params become a URL-encoded form, for a tracker event the
            // fields product and events.
            val requestBody = if (body != null) {
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    addFormDataPart(
                        "file", "file", body
                    )
                    params?.forEach {
                        addFormDataPart(it.key, it.value)
                    }
                    build()
                }
            } else {
                FormBody.Builder().run {
                    params?.forEach {
                        add(it.key, it.value)
                    }
                    build()
                }
            }

            val httpRequest = Request.Builder().run {
                post(requestBody)
                url(buildUrl())
                build()
            }

            val response = requestClient.newCall(httpRequest).execute()
            this.debug("post request finish, $httpRequest -> $response")
            // Same status and parse handling as getRequest.
            if (!response.isSuccessful)
                return ApiResult().apply {
                    response.close()
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            if (response.isSuccessful)
                ApiResult.jsonParser.adapter(ApiResult::class.java)
                    .fromJson(response.body?.string()!!)!!
            else ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        } catch (t: Throwable) {
            this.error("post request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
