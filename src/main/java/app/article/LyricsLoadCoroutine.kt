/*
 * Fetches lyrics over HTTP with OkHttp and posts them to the view model's lyricsLiveData.
 * invokeSuspend runs the blocking request inside withContext(Pool.NET), then, back in the caller's
 * context, posts the result only if it parsed as a successful LyricsResponse. requestLyrics never
 * throws for network or parse problems; it turns them into an ApiResult with ok false, which
 * invokeSuspend then ignores. Both steps check poolContext.alive, so no call is made and no result
 * is kept once that context is no longer alive.
 */
package app.article

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.LyricsResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext

internal class LyricsLoadCoroutine(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val viewModel: ArticleNoteViewModel
) {

    suspend fun invokeSuspend() {
        // the result is dropped when the page went away while the request ran
        val response = withContext(Pool.NET) {
            requestLyrics()?.takeIf { poolContext.alive }
        }

        try {
            poolContext.get()

            // A failure result is a plain ApiResult, not a LyricsResponse, so errors leave
            // lyricsLiveData unchanged; for example, an HTTP 404 arrives here with ok false and is
            // dropped.
            if (null !== response && response.ok && response is LyricsResponse) {
                viewModel.lyricsLiveData.value = response.lyrics
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null without any network call when the context is no longer alive; otherwise it
     * always returns a result, with ok false on failure.
     */
    private suspend fun requestLyrics(): ApiResult? {

        if (!poolContext.alive) {
            return null
        }

        // GET sends no body; any other method is sent as a POST with a form or multipart body.
        if (request.method === Method.GET) {
            return try {
                val httpRequest = okhttp3.Request.Builder()
                    .url(buildUrl(request))
                    .build()

                // execute() blocks the calling thread until the response arrives.
                val httpResponse = request.requestClient.newCall(httpRequest).execute()
                request.debug("get request finish, $httpRequest -> $httpResponse")

                if (!httpResponse.isSuccessful) {
                    // A response that is not read must be closed to free its connection.
                    httpResponse.close()
                    return ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo(
                            "network_error",
                            "无法访问服务"
                        )
                    }
                }

                if (httpResponse.isSuccessful) {
                    // A missing body or a null parse throws here and is caught below, becoming a
                    // network_error result.
                    val body = httpResponse.body!!.string()
                    val adapter = ApiResult.jsonParser.adapter(LyricsResponse::class.java)
                    adapter.fromJson(body)!!
                } else {
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } catch (tr: Throwable) {
                request.error("get request error", tr)
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", "请求异常")
                }
            }

        } else {
            return try {

                // With a body, sends a multipart form: the body as a part named file with filename
                // file, plus each param as a text field; without one, sends the params
                // URL-encoded.
                val body = if (null != request.body) {
                    okhttp3.MultipartBody.Builder()
                        .setType(okhttp3.MultipartBody.FORM)
                        .apply {
                            addFormDataPart(
                                "file",
                                "file",
                                request.body!!
                            )

                            // Null params add no fields.
                            request.params?.forEach { (key, s) ->
                                addFormDataPart(key, s)
                            }
                        }.build()
                } else {
                    val builder = okhttp3.FormBody.Builder()
                    request.params?.forEach { (key, value) ->
                        builder.add(key, value)
                    }
                    builder.build()
                }

                val httpRequest = okhttp3.Request.Builder()
                    .post(body)
                    .url(buildUrl(request))
                    .build()

                val httpResponse = request.requestClient.newCall(httpRequest).execute()
                request.debug("post request finish, $httpRequest -> $httpResponse")

                if (!httpResponse.isSuccessful) {
                    httpResponse.close()
                    return ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo(
                            "network_error",
                            "无法访问服务"
                        )
                    }
                }

                if (httpResponse.isSuccessful) {
                    val json = httpResponse.body!!.string()
                    val adapter = ApiResult.jsonParser.adapter(LyricsResponse::class.java)
                    adapter.fromJson(json)!!
                } else {
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("request_error", "网络错误")
                    }
                }

            } catch (tr: Throwable) {
                request.error("post request error", tr)
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
    }
}
