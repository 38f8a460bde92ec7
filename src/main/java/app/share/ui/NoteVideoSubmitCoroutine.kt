/*
 * Sends one API request on the network pool, turns the HTTP reply into an ApiResult, and then
 * tells a SaveNoteVideoActivity either to wait on the note or to show a failure. run() moves to
 * Pool.NET and picks fetchGet or fetchPost by request method. Both send successful replies through
 * parseResponse and turn non-2xx replies and thrown errors into failed ApiResults carrying an
 * ErrorInfo. poolContext.alive is checked before and after the blocking call, and if it is false
 * run returns without calling the activity.
 */
package app.share.ui

import android.content.Context
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NoteVideoResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.page.share.SaveNoteVideoActivity
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class NoteVideoSubmitCoroutine(private val poolContext: PoolContext<*>, private val request: ApiRequest, private val activity: SaveNoteVideoActivity, private val noteId: String) {
    suspend fun run() {
        val result = withContext(Pool.NET) {
            if (!poolContext.alive) return@withContext null
            // Only Method.GET goes to fetchGet; every other method is sent as a POST.
            val result = if (request.method == Method.GET) fetchGet() else fetchPost()
            // Checked again because the blocking call may outlast the owning context.
            if (!poolContext.alive) return@withContext null
            result
        }

        // Null means the context died, so no UI callback is made.
        if (result == null) return

        // Exceptions raised by the activity callbacks are only printed, so they never reach the
        // coroutine's caller.
        try {
            val context = poolContext.get() as Context
            if (result.ok) {
                activity.waiting(noteId)
            } else {
                activity.generateFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A success reply is parsed as NoteVideoResponse with the shared jsonParser; a missing body or
     * a null parse throws through the !!, which the calling fetch method catches.
     */
    private fun parseResponse(response: Response): ApiResult =
            if (response.isSuccessful) {
                ApiResult.jsonParser.adapter(NoteVideoResponse::class.java).fromJson(response.body?.string()!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }

    private fun fetchGet(): ApiResult {
        try {
            val req = Request.Builder()
                    .url(request.buildUrl())
                    .build()

            // execute() blocks the current thread, which is why run calls this inside
            // withContext(Pool.NET).
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.info("get request finish, $req -> $response")
            if (response.isSuccessful) {
                return parseResponse(response)
            } else {
                // Closed here because the body is never read on this path, and closing releases
                // the connection.
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (err: Throwable) {
            // Any Throwable, including a parse failure thrown by parseResponse, becomes the same
            // generic network_error result.
            request.error("get request error", err)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun fetchPost(): ApiResult {
        try {
            // With a body, the request is a multipart form: the file part is named "file" with
            // filename "file", and the params follow as text parts. Without a body, the params are
            // sent as a url-encoded form, and null params give an empty form.
            val body: RequestBody = if (request.body != null) {
                val builder = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("file", "file", request.body)
                    request.params?.forEach { (key, value) ->
                        addFormDataPart(key, value)
                    }
                }
                builder.build()
            } else {
                val builder = FormBody.Builder()
                request.params?.forEach { (key, value) ->
                    builder.add(key, value)
                }
                builder.build()
            }
            val req = Request.Builder().post(body)
                    .url(request.buildUrl())
                    .build()
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.info("post request finish, $req -> $response")
            if (response.isSuccessful) {
                return parseResponse(response)
            } else {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (err: Throwable) {
            request.error("post request error", err)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
