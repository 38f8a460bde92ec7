/*
 * Uploads one image request on the Pool.NET dispatcher and records the result on an
 * AddNoteActivity. The flow matches the document upload: a dead PoolContext makes requestImage
 * return null, and invoke then does nothing. GET goes to getImage and every other method to
 * postImage, and each failure becomes an ok = false ApiResult. A successful UploadImageResponse
 * adds an Image to the activity's shared images list. onUploadDone fires only when that list's
 * size equals the size of the images list passed in. So when several instances fill one activity,
 * only the addition that makes the counts equal finishes the upload.
 */
package app.note.handlers

import android.content.Context

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.UploadImageResponse
import com.eldabex.api.buildUrl
import com.eldabex.model.Image
import com.eldabex.page.note.AddNoteActivity

import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.debug
import org.jetbrains.anko.warn
import okhttp3.Response

internal class UploadImageCoroutine(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: AddNoteActivity,
    private val images: List<Any>
) {

    suspend operator fun invoke() {
        val response = withContext(Pool.NET) { requestImage() } ?: return
        try {
            val hostContext = context.get() as Context?
            if (!response.ok) {
                // A failed upload adds nothing to activity.images, so the size check below cannot
                // be reached through this call.
                activity.showToast("图片上传失败")
            } else if (response is UploadImageResponse) {
                activity.images.add(Image(response.url, response.width, response.height))
                // The sizes must be equal. For example, with three images and two already
                // recorded, this add makes 3 == 3 and triggers onUploadDone. If the list already
                // holds more entries than that, the check never matches.
                if (activity.images.size == images.size) {
                    activity.onUploadDone()
                }
            } else {
                // This runs only when ok is true but the result is not an UploadImageResponse.
                activity.showToast("图片上传错误")
            }
        } catch (e: Exception) {
            // Exceptions from the activity calls are printed and swallowed here, so they do not
            // propagate out of invoke.
            e.printStackTrace()
        }
    }

    private fun requestImage(): ApiResult? {
        // An early exit when the context is dead avoids sending the upload at all.
        if (!context.alive) return null
        val result =
            when (request.method) {
                Method.GET -> getImage(request)
                else -> postImage(request)
            }
        // A result that arrives after the context died is dropped, so invoke skips every activity
        // update.
        return if (context.alive) result else null
    }

    private fun getImage(req: ApiRequest): ApiResult {
        return try {
            val httpReq: Request = Request.Builder().url(req.buildUrl()).build()
            // This blocking execute call is the reason requestImage runs on Pool.NET.
            val httpRes: Response = req.requestClient.newCall(httpReq).execute()
            req.debug("get request finish, $httpReq -> $httpRes")
            if (!httpRes.isSuccessful) {
                // The unread response is closed here to release it before returning the error
                // result.
                httpRes.close()
                return ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return if (httpRes.isSuccessful) {
                // A null body or a null parse throws at the !!, and that becomes the generic ok =
                // false result in the catch.
                ApiResult.jsonParser.adapter(UploadImageResponse::class.java).fromJson(httpRes.body?.string()!!)!!
            } else {
                ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("request_error", "网络错误")
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable turns URL, I/O and parsing failures all into the same
            // network_error result.
            req.warn("get request error", e)
            return ApiResult().apply { ok = false }.also {
                it.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun postImage(req: ApiRequest): ApiResult {
        return try {
            val result =
                if (req.body != null) {
                    // With a body, the image bytes go as multipart part "file", and the params
                    // follow as plain form fields.
                    MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", req.body)
                        .also { builder ->
                            req.params?.forEach { builder.addFormDataPart(it.key, it.value) }
                        }
                        .build()
                } else {
                    // Without a body, the params alone form a url-encoded body, which is empty
                    // when params is null.
                    val formBuilder = FormBody.Builder()
                    req.params?.forEach {
                        formBuilder.add(
                            it.key,
                            it.value
                        )
                    }
                    formBuilder.build()
                }
            val httpReq =
                Request.Builder()
                    .post(result)
                    .url(req.buildUrl())
                    .build()
            val httpRes: Response = req.requestClient.newCall(httpReq).execute()
            req.debug("post request finish, $httpReq -> $httpRes")
            if (!httpRes.isSuccessful) {
                // The response is closed here because the error return skips reading its body.
                httpRes.close()
                return ApiResult().apply { ok = false }.also {
                    it.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            return if (httpRes.isSuccessful) {
                ApiResult.jsonParser.adapter(UploadImageResponse::class.java).fromJson(httpRes.body?.string()!!)!!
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
