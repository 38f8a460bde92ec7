/*
 * Clones a note through the API and applies the result to a NoteManager. run() does the HTTP call
 * on the Pool.NET dispatcher through the inner ApiCallTask, then handles the outcome in the
 * caller's coroutine context. Each network or parse failure is turned into a failed ApiResult
 * instead of being thrown. A null result ends the work early when the PoolContext is not alive,
 * either before or after the request. Otherwise the caller's callback runs first, followed by an
 * error toast and notifyError on failure, or an ADDED note message on success.
 */
package app.note

import android.content.Context
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.widget.Toast
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NoteResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Message
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class CloneNoteCoroutine(private val context: PoolContext<*>,
                         private val request: ApiRequest, private val manager: NoteManager, private val caller: Caller?) {
    /**
     * Inner so it can read the enclosing context to decide whether the request should run and
     * whether its result is kept.
     */
    inner class ApiCallTask {
        // the result is dropped if the context died while the request was running
        suspend fun run(): ApiResult? = if (!context.alive) null
            else callApi(request).takeIf { context.alive }

        private fun callApi(req: ApiRequest): ApiResult {
            // Only Method.GET is sent as a GET request; every other method value goes through
            // postRequest.
            val isGet = Method.GET == req.method
            try {
                return if (isGet) getRequest(req) else postRequest(req)
            } catch (e: Throwable) {
                req.error(if (isGet) "get request error" else "post request error", e)
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }

        private fun getRequest(req: ApiRequest): ApiResult {
            val httpRequest = Request.Builder().url(buildUrl(req)).build()
            val response = req.requestClient.newCall(httpRequest).execute()
            req.debug("get request finish, $httpRequest -> $response")
            // The body is never read on this path, so the response is closed here before the error
            // result is returned.
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return parseResponse(response)
        }

        private fun postRequest(req: ApiRequest): ApiResult {
            val fileBody = req.body
            // When the request carries a body, it is sent as a multipart upload. Otherwise the
            // params are sent as a URL-encoded form, which may be empty.
            val body = if (fileBody != null) multipartBody(req, fileBody) else formBody(req)
            val httpRequest = Request.Builder().post(body).url(buildUrl(req)).build()
            val response = req.requestClient.newCall(httpRequest).execute()
            req.debug("post request finish, $httpRequest -> $response")
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return parseResponse(response)
        }

        private fun multipartBody(req: ApiRequest, fileBody: RequestBody): MultipartBody {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // The body becomes a form part named file with filename file. Params, if any, follow
            // as plain text fields.
            builder.addFormDataPart("file", "file", fileBody)
            req.params?.let { r ->
                for ((key, value) in r) {
                    builder.addFormDataPart(key, value)
                }
            }
            return builder.build()
        }

        private fun formBody(req: ApiRequest): FormBody {
            val builder = FormBody.Builder()
            req.params?.let { params ->
                for ((key, value) in params) {
                    builder.add(key, value)
                }
            }
            return builder.build()
        }

        private fun parseResponse(response: Response): ApiResult {
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
            // The body is assumed to be present and the JSON is assumed to parse to a non-null
            // NoteResponse. A null from either `!!` throws, and callApi catches that throw.
            return ApiResult.jsonParser.adapter(NoteResponse::class.java).fromJson(response.body!!.string())!!
        }
    }

    suspend fun run() {
        // The blocking OkHttp execute runs on Pool.NET. Everything after this line runs back on
        // the caller's dispatcher.
        val result = withContext(Pool.NET) { ApiCallTask().run() }
        if (result == null) return
        try {
            val ctx = context.get() as Context?
            if (ctx != null) {
                // The callback gets both successful and failed results, but only while the context
                // still resolves to a Context.
                caller?.callback?.invoke(result)
            }
            if (!result.ok) {
                if (ctx != null) {
                    Toast.makeText(ctx, ctx.getString(R.string.error_create_note), Toast.LENGTH_SHORT).show()
                }
                // Unlike the toast, notifyError runs even when the Context is gone.
                manager.notifyError()
            } else {
                // An ok result that is not a NoteResponse leaves the manager untouched.
                if (result is NoteResponse) {
                    manager.debug("clone note success $result")
                    manager.onNoteMessage(Message.Operation.ADDED, result.note)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
