/*
 * Sends one profile-update API request off the main thread and reports the result. execute()
 * switches to Pool.NET and sends the request either as a GET or as a POST with a multipart or form
 * body. Every HTTP error and every thrown exception becomes an ApiResult with ok false and a
 * network_error ErrorInfo, so nothing is thrown to the caller. PoolContext liveness is checked
 * before and after the call, and a dead context means no callback runs.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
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

class UpdateProfileTask(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val listener: AccountManager,
    private val caller: Caller?
) {

    suspend fun execute() {
        val res = withContext(Pool.NET) {
            // When the context is already dead, the network call is skipped and the null result
            // makes execute() skip both callbacks.
            if (!context.alive) return@withContext null
            val res = if (request.method == Method.GET) {
                try {
                    val url = buildUrl(request)
                    val httpRequest = Request.Builder().url(url).build()
                    val response = request.requestClient.newCall(httpRequest).execute()
                    // 记录请求结果日志
                    request.debug("get request finish, $httpRequest -> $response")
                    if (response.isSuccessful) {
                        // string() reads and closes the body; a null body or a null parse result
                        // throws at !!, and the catch below turns that into the 请求异常 result.
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string()!!)!!
                    } else {
                        // The body of a failed response is never read, so it is closed here.
                        response.close()
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                } catch (e: Throwable) {
                    request.error("get request error", e)
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("network_error", "请求异常")
                    }
                }
            } else {
                try {
                    val body = if (request.body != null) {
                        // With a body, the request carries a part named file with file name file,
                        // plus each param as another form-data part; without a body, params are
                        // sent url-encoded, and null params give an empty form.
                        MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", "file", request.body)
                            .apply {
                                request.params?.forEach {
                                    addFormDataPart(it.key, it.value)
                                }
                            }.build()
                    } else {
                        FormBody.Builder().apply {
                            request.params?.forEach {
                                add(it.key, it.value)
                            }
                        }.build()
                    }

                    val httpRequest = Request.Builder()
                        .post(body)
                        .url(buildUrl(request))
                        .build()
                    val response = request.requestClient.newCall(httpRequest).execute()
                    // 记录请求结果日志
                    request.debug("post request finish, $httpRequest -> $response")
                    if (response.isSuccessful) {
                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string()!!)!!
                    } else {
                        response.close()
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", "无法访问服务")
                        }
                    }
                } catch (e: Throwable) {
                    request.error("post request error", e)
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error","请求异常")
                    }
                }
            }
            // Liveness is checked again because the call may outlive the context; in that case the
            // finished result is dropped without a callback.
            if (context.alive) res else null
        }

        res?.let {
            try {
                (context.get() as Context).apply {
                    if (res.ok) {
                        // Only an ok result marks the profile as filled, while the caller's
                        // callback receives every result, failures included.
                        listener.markProfileFilled()
                    }
                    caller?.callback?.invoke(res)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
