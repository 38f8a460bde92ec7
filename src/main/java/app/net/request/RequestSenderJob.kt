/*
 * Sends one API request on the Pool.NET dispatcher and hands the parsed result to an
 * ImportResultHandler together with the event. run calls getResult for GET and postResult for
 * every other method. Both build an OkHttp request from buildUrl, execute it synchronously, and
 * turn the body into an ApiResult through parseResponse. HTTP failures come back as an ApiResult
 * with ok set to false rather than as exceptions, so run only decides whether the context is still
 * alive before and after the call.
 */
package app.net.request

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import androidx.fragment.app.Fragment
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.ListResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Event
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * Each instance carries one request; run suspends while the network call runs, so it must be
 * called from a coroutine.
 */
class RequestSenderJob(
    val contextRef: PoolContext<*>, val request: ApiRequest
    , val event: Event, val callback: ImporterFragment
    , val items: MutableList<*>, val holder: ImportProgressAction, val resultListener: ImportResultHandler
) {

    suspend fun run() {
        val apiResult = withContext(Pool.NET) label@{
            // Checked before sending so a dead context causes no network call; the null makes run
            // skip the handler.
            if (! contextRef.alive) return@label null
            val result = when (request.method) {
                Method.GET -> getResult(request)
                else -> postResult(request)
            }
            // Checked again after the blocking call, because the context may have died while
            // waiting; the finished result is then dropped.
            if (! contextRef.alive) return@label null
            return@label result
        }
        if (apiResult != null) {
            // This runs on the caller's dispatcher, not Pool.NET, because withContext has already
            // returned.
            try {
                // fails before handling when the context no longer holds a fragment
                val fragment = contextRef.get() as Fragment?
                resultListener.handleResult(event, apiResult)
            } catch (e: Exception) {
                // Exceptions from the handler are printed, so they do not propagate out of run.
                e.printStackTrace()
            }
        }
    }

    private fun getResult(request: ApiRequest): ApiResult {
        try {
            val httpRequest = Request.Builder().url(buildUrl(request)).build()
            val call = request.requestClient.newCall(httpRequest)
            // execute blocks the current thread until the response arrives, which is why run
            // switches to Pool.NET first.
            val resp = call.execute()
            request.debug("get request finish, $httpRequest -> $resp")
            val result = if (resp.isSuccessful) {
                if (resp.isSuccessful) {
                    parseResponse(resp)
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // Closes the unread body to release the connection; on success the body is
                // consumed by string() in parseResponse.
                resp.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return result
        } catch (e: Throwable) {
            // Any failure while building, sending or parsing becomes an ok=false result with the
            // network_error code.
            request.error("get request error", e)
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

    private fun postResult(request: ApiRequest): ApiResult {
        try {
            // A non-null body gives a multipart form with a part named file plus one field per
            // param; otherwise params go in a URL-encoded form, which is empty when params is
            // null.
            val body = request.body?.let {
                MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("file", "file", it)
                    request.params?.forEach {
                        addFormDataPart(it.key, it.value)
                    }
                }.build()
            } ?: FormBody.Builder().apply {
                request.params?.forEach {
                    add(it.key, it.value)
                }
            }.build()
            val httpRequest = Request.Builder().post(body).url(buildUrl(request)).build()
            val call = request.requestClient.newCall(httpRequest)
            val resp = call.execute()
            request.debug("post request finish, $httpRequest -> $resp")
            return if (resp.isSuccessful) {
                if (resp.isSuccessful) {
                    parseResponse(resp)
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                resp.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

    private fun parseResponse(resp: Response): ApiResult {
        val jsonAdapter = ApiResult.jsonParser.adapter(ListResponse::class.java)
        // The whole body is read as a string, deserialized as ListResponse and cast to ApiResult;
        // a missing body or a null JSON value throws, which the caller's catch turns into an error
        // result.
        return jsonAdapter.fromJson(resp.body!!.string()) as ApiResult
    }
}
