/*
 * Runs one ApiRequest on the Pool.NET dispatcher and turns the returned events into a Playlist
 * that is passed to a callback. buildPlaylist calls execute, which sends either a GET or a form or
 * multipart POST through the request's own client. Successful bodies go through parseBody, and
 * failures become ApiResults with ok set to false. The callback gets null for a failed or
 * unexpected result, and it is not called at all while the pool context is not alive.
 */
package app.audio

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.EventsResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.audio.Playlist
import com.eldabex.audio.PlaylistItem
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class PlaylistContinuation(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val callback: (Playlist?) -> Unit) {

    suspend fun buildPlaylist() {
        // the result is dropped when the pool context is no longer alive before or after the request
        val result = withContext(Pool.NET) {
            // Checking liveness both before and after the blocking call means a context that dies
            // during the request still suppresses the callback.
            if (poolContext.alive) {
                val result = execute(request)
                if (poolContext.alive) {
                    return@withContext result
                }
            }
            return@withContext null
        }
        if (result == null) {
            return
        }
        try {
            val context = poolContext.get() as Context
            // Any failure, whether from the network, an HTTP status or a parse error, reaches the
            // caller only as a null playlist, so the ErrorInfo detail is not passed on.
            if (!result.ok) {
                callback(null)
            } else {
                when (result) {
                    is EventsResponse -> {
                        // A missing events list yields an empty but non-null Playlist, which the
                        // callback receives as success.
                        val events = result.events ?: emptyList()
                        val playlist = Playlist()
                        for (event in events) {
                            val item = PlaylistItem.fromEvent(event)
                            // Events that PlaylistItem.fromEvent maps to null are dropped, so the
                            // playlist can be shorter than the events list.
                            if (item != null) {
                                playlist.items.add(item)
                            }
                        }
                        callback(playlist)
                    }
                    else -> callback(null)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun execute(request: ApiRequest): ApiResult {
        // Every method other than GET is sent as a POST with a body.
        return if (request.method == Method.GET) {
            try {
                val okRequest = Request.Builder().url(buildUrl(request)).build()
                val response = request.requestClient.newCall(okRequest).execute()
                request.debug("get request finish, $okRequest -> $response")
                if (response.isSuccessful)
                    parseBody(response)
                else
                    ApiResult().apply {
                        // The failed response is closed here because its body is never read.
                        response.close()
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
            } catch (ex: Throwable) {
                request.error("get request error", ex)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        } else {
            try {
                var body: RequestBody? = null
                if (request.body != null) {
                    // A non-null raw body is sent as multipart, with the payload under the part
                    // name "file" and each param added as an extra form field.
                    body = MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", request.body)
                        request.params?.forEach { (key, value) ->

                            addFormDataPart(key, value)
                        }
                    }.build()
                } else {
                    // With no raw body the params are URL-form-encoded, and null params produce an
                    // empty form.
                    val builder = FormBody.Builder()

                    request.params?.forEach { (key, value) ->
                        builder.add(key, value)
                    }

                    body = builder.build()
                }
                val okRequest = Request.Builder().post(body).url(buildUrl(request)).build()
                val response = request.requestClient.newCall(okRequest).execute()
                request.debug("post request finish, $okRequest -> $response")
                if (response.isSuccessful) {
                    parseBody(response)
                }
                else {
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
            } catch (ex: Throwable) {
                request.error("post request error", ex)
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
    }

    private fun parseBody(response: Response): ApiResult {
        // Both callers reach this only after isSuccessful, so the request_error branch applies
        // only to other callers.
        if (!response.isSuccessful) {
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        }
        val adapter = ApiResult.jsonParser.adapter(EventsResponse::class.java)
        // The body is always parsed as EventsResponse. A null body or a null JSON value throws
        // here and is turned into an error result by the caller's catch.
        return adapter.fromJson(response.body?.string()!!)!!
    }

}
