/*
 * Fetches a related note over HTTP and, if the owning context is still alive, hands it to the
 * detail screen. load runs executeRequest on Pool.NET, which sends GET or POST to
 * buildUrl(request) synchronously through request.requestClient and parses a successful body as
 * NoteResponse. Unsuccessful responses and thrown errors become an ApiResult with ok false and an
 * ErrorInfo rather than propagating. Back on the caller's dispatcher, load ends the activity's
 * loading state and, for an ok NoteResponse, stores the note and rebinds marks.
 */
package app.detail.actions

import kotlinx.coroutines.withContext

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NoteResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.page.fragment.FragmentDetailActivity
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class SimilarLoader(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: FragmentDetailActivity
) {
    suspend fun load() {
        val result = withContext(Pool.NET) {
            // Checking alive both before and after the blocking call makes load return without
            // touching the activity if the context dies mid-request.
            if (!context.alive) return@withContext null
            executeRequest().apply {
                if (!context.alive) return@withContext null
            }
        }
        // Null comes only from the alive checks, because request failures arrive as an ApiResult
        // with ok false.
        if (result == null) return
        try {
            context.get() as Context?
            activity.stopLoading(result.error?.desc)
            // Failure results are plain ApiResult instances, so the type check keeps them out.
            if (result.ok && result is NoteResponse) {
                activity.relativeNote = result.note
                activity.bindMarks(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any method other than GET is sent as POST.
     */
    private fun executeRequest(): ApiResult = if (request.method == Method.GET) executeGet() else executePost()

    private fun executeGet(): ApiResult {
        return try {
            val httpRequest = Request.Builder().url(buildUrl(request)).build()
            val response = request.requestClient.newCall(httpRequest).execute()
            request.debug("get request finish, $httpRequest -> $response")
            // No body is read here, so the response is closed before returning network_error.
            if (!response.isSuccessful) return ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
            if (response.isSuccessful) {
                // A missing body or null JSON throws here and is converted by the catch through
                // failed.
                ApiResult.jsonParser.adapter(NoteResponse::class.java).fromJson(response.body?.string()!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (e: Throwable) {
            failed("get request error", e)
        }
    }

    private fun executePost(): ApiResult {
        return try {
            // With a body, the request is multipart: the body becomes a part named "file" and the
            // params become extra fields. Without a body, the params go as a URL-encoded form.
            val formEncoded = request.body?.let { body ->
                MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "file", body).apply {
                    request.params?.forEach { (key, value) -> addFormDataPart(key, value) }
                }.build()
            } ?: run {
                FormBody.Builder().apply {
                    request.params?.forEach { (k, v) -> add(k, v) }
                }.build()
            }
            val httpRequest = Request.Builder().post(formEncoded).url(buildUrl(request)).build()
            val response = request.requestClient.newCall(httpRequest).execute()
            request.debug("post request finish, $httpRequest -> $response")
            if (!response.isSuccessful) return ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
            if (response.isSuccessful) {
                ApiResult.jsonParser.adapter(NoteResponse::class.java).fromJson(response.body?.string()!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (e: Throwable) {
            failed("post request error", e)
        }
    }

    /**
     * Logs the throwable against the request and returns a failed network_error result, so the
     * exception never reaches load.
     */
    private fun failed(tag: String, e: Throwable): ApiResult {
        request.error(tag, e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }
}
