/*
 * Runs one API request off the main thread and passes the parsed ApiResult to an optional
 * callback. invoke switches to Pool.NET and builds either a GET or a POST with OkHttp. The POST
 * body is multipart when a file body is present and a URL-encoded form otherwise. A 2xx response
 * body is parsed from JSON. Non-2xx statuses and thrown errors become a failed ApiResult instead.
 * context.alive is checked before and after the call, and a dead context yields null, so the
 * callback is skipped.
 */
package app.account2

import kotlinx.coroutines.withContext

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import android.content.Context
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Inputs for one run of invoke: the pool context whose liveness gates both the request and the
 * callback, the request to send, and an optional caller whose callback receives the result.
 */
class MigrateTask(
    val context: PoolContext<*>,
    val request: ApiRequest,
    val caller: Caller?
)

suspend fun MigrateTask.invoke() {
    val result: ApiResult? = withContext(Pool.NET) {
        // Skip the network call entirely if the context is already dead; the null result means no
        // callback runs below.
        if (!context.alive) return@withContext null
        val result = try {
            val response = when (request.method) {
                Method.GET -> {
                    val httpUrl = buildUrl(request)
                    val httpRequest = Request.Builder()
                        .url(httpUrl)
                        .build()
                    val call = request.requestClient.newCall(httpRequest)
                    // execute() blocks until the response arrives, which is acceptable here only
                    // because the whole block runs on the Pool.NET dispatcher.
                    val response = call.execute()
                    request.debug("get request finish, $httpRequest -> $response")
                    // For a non-2xx status the body is never read, so the response is closed to
                    // release the connection before a failed result is built.
                    if (!response.isSuccessful) {
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    } else if (response.isSuccessful) {
                        val adapter = ApiResult.jsonParser.adapter(ApiResult::class.java)
                        // string() reads the whole body and closes it; a missing body or a JSON
                        // null makes the !! throw, which the catch below turns into a failed
                        // result.
                        adapter.fromJson(response.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
                else -> {
                    // With a file body, a multipart form carries it as the "file" part plus each
                    // param as a text part; without one, the params form a URL-encoded body, empty
                    // when params is null.
                    val requestBody = if (request.body != null) {
                        val mpBuilder = MultipartBody.Builder()
                        mpBuilder.setType(MultipartBody.FORM)
                        mpBuilder.addFormDataPart("file", "file", request.body!!)
                        request.params?.forEach { (name, value) ->
                            mpBuilder.addFormDataPart(name, value)
                        }
                        mpBuilder.build()
                    } else {
                        val formBuilder = FormBody.Builder()
                        request.params?.forEach { (name, value) ->
                            formBuilder.add(name, value)
                        }
                        formBuilder.build()
                    }
                    val httpRequest = Request.Builder()
                        .post(requestBody)
                        .url(buildUrl(request))
                        .build()
                    val call = request.requestClient.newCall(httpRequest)
                    val response = call.execute()
                    request.debug("post request finish, $httpRequest -> $response")
                    if (!response.isSuccessful) {
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    } else if (response.isSuccessful) {
                        val adapter = ApiResult.jsonParser.adapter(ApiResult::class.java)
                        adapter.fromJson(response.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
            }
            response
        } catch (t: Throwable) {
            // Every exception, whether I/O or parsing, is logged and mapped to a failed ApiResult
            // with code network_error, so invoke never lets a request error escape.
            request.error(if (request.method == Method.GET) "get request error" else "post request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        // the pool context may have died while the request was running
        if (!context.alive) return@withContext null
        result
    }
    /**
     * A non-null result means the context was alive both before and after the request; exceptions
     * thrown by the callback are printed and swallowed rather than propagated.
     */
    if (result != null)
        try {
            val androidContext = context.get() as Context?
            caller?.callback?.invoke(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
}
