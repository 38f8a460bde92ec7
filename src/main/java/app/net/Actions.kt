/*
 * Uploads the image behind a content Uri as a multipart POST and passes the parsed result to the
 * caller's callback. uploadFile builds the request, runs the nested fetch on Pool.NET inside a
 * coroutine launched on Pool.UI, and delivers the result back on the UI side. fetch picks the GET
 * or POST path by method, and both paths turn a failed status or any thrown error into an
 * ApiResult with ok false instead of throwing. The PoolContext made from the caller's context is
 * checked before and after the network call, and a result is dropped once that check fails.
 */
package app.net

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.net.Uri
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ApiStreamRequestBody
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.UploadImageResponse
import com.eldabex.api.buildUrl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import java.util.UUID

object Actions {
    fun uploadFile(caller: Caller, uri: Uri, suffix: String) {
        // The key is the dashless UUID cut to 16 characters plus the suffix. For example,
        // 123e4567-e89b-12d3-a456-426614174000 with suffix jpg gives 123e4567e89b12d3.jpg.
        val randomUuid =
            buildString { append("${UUID.randomUUID()?.let { it.toStringOrEmpty().replace("-", "").substring(0, 16) } ?: ""}.$suffix") }
        val app = caller.context
        fun fetch(request: ApiRequest): ApiResult {
            fun getResponse(request: ApiRequest): ApiResult {
                val httpRequest = Request.Builder().apply {
                    url(request.buildUrl())
                }.build()
                // execute blocks until the response arrives, so fetch must stay off the UI thread,
                // which is why the coroutine below calls it inside withContext(Pool.NET).
                val response = request.requestClient.newCall(httpRequest).execute()
                request.debug("get request finish, $httpRequest -> $response")
                if (!response.isSuccessful) {
                    // The unread response is closed here. On success, parseResponse reads the body
                    // through string(), which closes it.
                    response.close()
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
                return parseResponse(response)
            }

            fun postResponse(request: ApiRequest): ApiResult {
                // With a body, the form is multipart: the stream goes under the part name "file"
                // and every param becomes its own part. Without a body, the params are sent
                // url-encoded. uploadFile always sets a body, so it takes the multipart path.
                val requestBody = if (request.body != null) MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)
                    addFormDataPart("file", "file", request.body!!)
                    request.params?.forEach { (key, value) ->
                        addFormDataPart(key, value)
                    }
                    build()
                } else FormBody.Builder().run {
                    request.params?.forEach { (key, value) ->
                        add(key, value)
                    }
                    build()
                }

                val httpRequest = Request.Builder().run {
                    post(requestBody)
                    url(request.buildUrl())
                    build()
                }
                val response = request.requestClient.newCall(httpRequest).execute()
                request.debug("post request finish, $httpRequest -> $response")
                if (!response.isSuccessful) {
                    response.close()
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
                return parseResponse(response)
            }

            // Every method other than GET goes to postResponse.
            val get = request.method == Method.GET
            try {
                return if (get) getResponse(request) else postResponse(request)
            } catch (e: Throwable) {
                request.error(if (get) "get request error" else "post request error", e)
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }

        val request = ApiRequest.Builder().apply {
            method = Method.POST
            path = "/v1/quiz.image.upload"
            params = mapOf("key" to randomUuid)
            // The stream is opened on the calling thread before the coroutine starts. If the
            // resolver returns null, !! throws to the caller here, outside fetch's catch.
            body = ApiStreamRequestBody(caller.context.contentResolver.openInputStream(uri)!!, "image/jpeg")
            isSlowAction = true
        }.build()
        val pool = PoolContext(app)
        GlobalScope.launch(Pool.UI) {
            val body =
                withContext(Pool.NET) {
                    // Returning null skips both the network call and the callback.
                    if (!pool.alive) return@withContext null
                    // A result is discarded if the pool stopped being alive while the request ran.
                    fetch(request).takeIf { pool.alive }
                }
            if (body != null) {
                // Anything thrown by pool.get() or the callback is printed and swallowed instead
                // of escaping the coroutine.
                try {
                    pool.get()
                    caller.callback?.invoke(body)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the whole body as an UploadImageResponse through the shared JSON adapter. A missing
     * body or a JSON null trips the !!, and the catch in fetch then turns that into a
     * network_error result.
     */
    private fun parseResponse(response: Response): ApiResult {
        return if (response.isSuccessful) {
            ApiResult.jsonParser.adapter(UploadImageResponse::class.java).fromJson(response.body?.string()!!)!!
        } else {
            ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        }
    }
}
