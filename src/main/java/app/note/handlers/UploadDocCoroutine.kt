/*
 * Sends one ApiRequest on the Pool.NET dispatcher and passes the parsed article result back to an
 * AddNoteActivity. invoke runs requestDoc there, and requestDoc gives null when the PoolContext is
 * not alive; invoke then returns without touching the activity. requestDoc sends GET to getDoc and
 * every other method to postDoc. Both block on OkHttp, and every failure they meet becomes an
 * ApiResult with ok = false and an ErrorInfo. On success the body is parsed as AddArticleResponse,
 * and invoke stores the converted article before calling onUploadDone.
 */
package app.note.handlers

import android.content.Context

import com.eldabex.api.AddArticleResponse
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.page.note.AddNoteActivity

import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.debug
import org.jetbrains.anko.warn
import okhttp3.Response

internal class UploadDocCoroutine(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: AddNoteActivity,
) {
    suspend operator fun invoke() {
        // The elvis return ends the call with no toast when requestDoc yields null because the
        // context is no longer alive.
        val response = withContext(Pool.NET) { requestDoc() } ?: return
        try {
            val hostContext = context.get() as Context?
            if (!response.ok) {
                activity.showToast("链接解析失败")
            } else if (response is AddArticleResponse) {
                activity.article = response.article.toArticle()
                // The check reads back the activity property just assigned, so a null from
                // toArticle leads to showError with the response text instead of onUploadDone.
                if (activity.article == null) {
                    activity.showError("链接解析失败：$response")
                } else {
                    activity.onUploadDone()
                }
            } else {
                // This runs only when ok is true but the result is not an AddArticleResponse.
                activity.showToast("链接解析错误")
            }
        } catch (e: Exception) {
            // Exceptions thrown by the activity callbacks are printed and swallowed here, so they
            // do not propagate out of invoke.
            e.printStackTrace()
        }
    }

    private fun requestDoc(): ApiResult? {
        // Checking before the call skips the network entirely for a context that is already gone.
        if (!context.alive) return null
        val result =
            when (request.method) {
                Method.GET -> getDoc(request)
                else -> postDoc(request)
            }
        // The second check drops a result whose context stopped being alive while the blocking
        // request ran.
        return if (context.alive) result else null
    }

    private fun getDoc(req: ApiRequest): ApiResult {
        return try {
            val httpReq: Request = Request.Builder().url(req.buildUrl()).build()
            // execute blocks the thread, which is why invoke moves this work onto Pool.NET.
            val httpRes: Response = req.requestClient.newCall(httpReq).execute()
            req.debug("get request finish, $httpReq -> $httpRes")
            if (!httpRes.isSuccessful) {
                // The body is never read on this path, so closing the response here releases it.
                httpRes.close()
                return ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return if (httpRes.isSuccessful) {
                // string() reads the whole body. A null body, or a null from fromJson, throws
                // through the !!, and the catch below turns that into an ok = false result.
                ApiResult.jsonParser.adapter(AddArticleResponse::class.java).fromJson(httpRes.body?.string()!!)!!
            } else {
                ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable covers URL building, I/O and JSON parse errors alike, and each
            // one maps to the same network_error result.
            req.warn("get request error", e)
            return ApiResult().apply { ok = false }.also {
                it.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun postDoc(req: ApiRequest): ApiResult {
        return try {
            val result =
                if (req.body != null) {
                    // When a body is present the request becomes multipart, with the body as part
                    // "file" and each param as an extra form field.
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", req.body)
                        .also { builder -> req.params?.forEach { builder.addFormDataPart(it.key, it.value) } }
                        .build()
                } else {
                    // Without a body, only the params are sent as a url-encoded form; null params
                    // give an empty form.
                    val formBuilder = FormBody.Builder()
                    req.params?.forEach {
                        formBuilder.add(it.key, it.value)
                    }
                    formBuilder.build()
                }
            val httpReq = Request.Builder()
                .post(result)
                .url(req.buildUrl())
                .build()
            val httpRes: Response = req.requestClient.newCall(httpReq).execute()
            req.debug("post request finish, $httpReq -> $httpRes")
            if (!httpRes.isSuccessful) {
                httpRes.close()
                return ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return if (httpRes.isSuccessful) {
                ApiResult.jsonParser.adapter(AddArticleResponse::class.java).fromJson(httpRes.body?.string()!!)!!
            } else {
                ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (e: Throwable) {
            req.warn("post request error", e)
            return ApiResult().apply { ok = false }.also {
                it.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
