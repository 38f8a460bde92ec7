/*
 * Runs a single API request off the caller's thread on Pool.NET and delivers the outcome to an
 * ImportResultHandler along with the event. The request method chooses between a plain GET and a
 * POST whose body is either multipart or URL-encoded. The response is parsed by parseResponse, or
 * replaced by an ok=false ApiResult when the status is not successful or anything throws. The
 * alive flag of contextRef is tested on both sides of the network call, so a result is delivered
 * only if the context is still alive once the call has finished.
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
 * contextRef, request and resultListener are private, so only run can drive the request; the
 * remaining properties stay public.
 */
class RequestSenderTask(
    private val contextRef: PoolContext<*>, private val request: ApiRequest
    , val event: Event, val callback: ImporterFragment
    , val items: MutableList<*>, val holder: ImportProgressAction, private val resultListener: ImportResultHandler
) {

    suspend fun run() {
        val apiResult = withContext(Pool.NET) label@{
            // Returning null here means nothing is sent and nothing is delivered.
            if (! contextRef.alive) return@label null
            val result = when (request.method) {
                Method.GET -> getResult(request)
                else -> postResult(request)
            }
            // The request may finish after its context is gone, so the alive check is repeated and
            // the result is discarded in that case.
            if (! contextRef.alive) return@label null
            return@label result
        }
        if (apiResult != null) {
            // Handling happens back on the coroutine's original context, after withContext
            // returns.
            try {
                // fails before handling when the context no longer holds a fragment
                val fragment = contextRef.get() as Fragment?
                resultListener.handleResult(event, apiResult)
            } catch (e: Exception) {
                // Only Exception is caught here; handler failures are printed instead of reaching
                // the caller of run.
                e.printStackTrace()
            }
        }
    }

    private fun getResult(request: ApiRequest): ApiResult {
        try {
            val httpRequest = Request.Builder().url(buildUrl(request)).build()
            val call = request.requestClient.newCall(httpRequest)
            // This is a synchronous OkHttp call that holds a Pool.NET thread for the whole round
            // trip.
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
                // Without this close the unread response body would keep its connection open.
                resp.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return result
        } catch (e: Throwable) {
            // Catching Throwable covers URL building, IO and JSON parsing, all mapped to
            // network_error.
            request.error("get request error", e)
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

    private fun postResult(request: ApiRequest): ApiResult {
        try {
            // With a body, the upload goes in a part named file and params follow as extra form
            // fields; with no body, a FormBody carries the params.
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
        // resp.body!! and the cast to ApiResult throw on a missing body or a null parse result;
        // postResult and getResult catch this.
        return jsonAdapter.fromJson(resp.body!!.string()) as ApiResult
    }
}
