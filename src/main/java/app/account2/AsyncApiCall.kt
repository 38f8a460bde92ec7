/*
 * Runs one ApiRequest on the Pool.NET dispatcher, picks GET or POST by the request's method, turns
 * the HTTP outcome into an ApiResult and hands it to the caller's callback. fetch checks the pool
 * context's alive flag before and after the network call, so a context that dies meanwhile gets
 * null and no callback. Transport failures and thrown exceptions become an ApiResult with ok =
 * false and an ErrorInfo instead of propagating. Successful bodies are parsed as
 * PrepareOrderResponse by the shared jsonParser.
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
import com.eldabex.api.PrepareOrderResponse
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class AsyncApiCall(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val caller: Caller
) {

    /**
     * Suspends while fetch runs on Pool.NET, then resumes on the calling coroutine's dispatcher to
     * deliver the result. A null result means the callback is never invoked.
     */
    suspend fun run() {
        val result = withContext(Pool.NET) {
            fetch()
        }
        if (result != null) {
            try {
                // throws, and so skips the callback, if the pool context holds something other than a Context
                val ctx = context.get() as Context?
                caller.callback?.invoke(result)
            } catch (e: Exception) {
                // Exceptions from the cast or from the callback itself are printed and swallowed,
                // so delivery never throws out of run.
                e.printStackTrace()
            }
        }
    }

    private fun fetch(): ApiResult? {
        // Skips the network entirely if the context is already gone.
        if (!context.alive) return null
        // Only Method.GET builds a plain GET request. Every other method goes through postRequest.
        val result = when (request.method) {
            Method.GET -> getRequest()
            else -> postRequest()
        }
        // The second check throws away a finished result when the context died during the blocking
        // call.
        return if (context.alive) result else null
    }

    private fun getRequest(): ApiResult {
        try {
            val req = Request.Builder().url(request.buildUrl()).build()
            // execute() blocks the thread, which is why fetch has to run inside the Pool.NET
            // context.
            val response = request.requestClient.newCall(req).execute()
            request.debug("get request finish, $req -> $response")
            return if (response.isSuccessful) {
                if (response.isSuccessful) {
                    // string() reads and closes the body. A missing body makes the !! throw, and
                    // the catch below maps that to a "network_error" result.
                    val body = response.body!!.string()
                    ApiResult.jsonParser.adapter(PrepareOrderResponse::class.java).fromJson(body)!!
                } else {
                    ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
                }
            } else {
                // The unsuccessful body is never read, so it is closed here to release the
                // connection.
                response.close()
                ApiResult().apply { ok = false; error = ErrorInfo("network_error", "无法访问服务") }
            }
        } catch (ex: Throwable) {
            // Any Throwable, including JSON parsing errors and a null from fromJson hitting !!, is
            // logged and mapped to a failed result.
            request.error("get request error", ex)
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

    private fun postRequest(): ApiResult {
        try {
            // With a file body, builds a multipart form with the file under part name "file" and
            // each param as a text part. Otherwise the params go into a URL-encoded form, which is
            // empty if params is null.
            val body = request.body?.let { file ->
                MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "file", file).apply {
                    request.params?.forEach { addFormDataPart(it.key, it.value) }
                }.build()
            } ?: FormBody.Builder().apply {
                request.params?.forEach { add(it.key, it.value) }
            }.build()
            // Parameters travel in the body, while the URL comes from buildUrl.
            val req = Request.Builder().post(body).url(request.buildUrl()).build()
            val response = request.requestClient.newCall(req).execute()
            request.debug("post request finish, $req -> $response")
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "无法访问服务") }
            } else {
                if (response.isSuccessful) {
                    val text = response.body!!.string()
                    return ApiResult.jsonParser.adapter(PrepareOrderResponse::class.java).fromJson(text)!!
                }
                return ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
            }
        } catch (ex: Throwable) {
            request.error("post request error", ex)
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

}
