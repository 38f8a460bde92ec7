/*
 * Fetches the notes for a document and, if there are any, shows a snackbar whose action opens the
 * first note. invoke runs the HTTP call synchronously on Pool.NET. It builds a GET from the
 * request URL, or a POST with a form or multipart body, and turns every outcome into an ApiResult,
 * with ok set to false and an ErrorInfo for failures. The poolContext alive flag is checked before
 * and after the call. A null result from the block skips the UI step, which runs back on the
 * caller's dispatcher.
 */
package app.article

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import android.view.View
import app.deeplink.DeepLinkRouter
import com.google.android.material.snackbar.Snackbar
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NotesEvent
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class NotesLookupCoroutine(val poolContext: PoolContext<Context>, val request: ApiRequest, private val listener: ArticleMarkObserver) {


    suspend operator fun invoke() {
        // withContext suspends until the network block finishes, then the let block runs on the
        // caller's dispatcher.
        withContext(Pool.NET) {
            // Returning null skips both the network call and the snackbar once the context is no
            // longer alive.
            if (!poolContext.alive) {
                return@withContext null
            }
            val result = if (request.method == Method.GET) {
                try {
                    val httpRequest = Request.Builder()
                            .url(request.buildUrl())
                            .build()

                    val call = request.requestClient.newCall(httpRequest)

                    // run makes the Response the receiver, so isSuccessful, body and close all
                    // refer to it.
                    call.execute().run {
                        this@NotesLookupCoroutine.request.debug("get request finish, $httpRequest -> $this")
                        if (isSuccessful) {
                            if (isSuccessful) {
                                // The body is parsed as NotesEvent. A missing body or a null parse
                                // throws, and the catch below turns that into a network_error
                                // result.
                                ApiResult.Companion.jsonParser.adapter(NotesEvent::class.java).fromJson(body?.string()!!)!! as ApiResult
                            } else {
                                ApiResult().apply {
                                    this.ok = false
                                    this.error = ErrorInfo("request_error", "网络错误")
                                }
                            }
                        } else {
                            // Unsuccessful responses are closed here because their body is never
                            // read.
                            close()
                            ApiResult().apply {
                                this.ok = false
                                this.error = ErrorInfo("network_error", "无法访问服务")
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Every Throwable, including parse failures, becomes a failed result instead
                    // of propagating.
                    request.error("get request error", e)
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("network_error", "请求异常")
                    }
                }
            } else {
                try {
                    // With a request body, the request is sent as a multipart form with a file
                    // part named file plus each param as a field. Without one, the params go as a
                    // URL-encoded form, and a null params map adds no fields.
                    val requestBody: RequestBody = if (request.body != null) {
                        MultipartBody.Builder()
                                .apply {
                                    setType(MultipartBody.FORM)
                                    addFormDataPart("file", "file", request.body!!)
                                    for ((key, value) in request.params ?: mapOf()) {
                                        addFormDataPart(key, value)
                                    }
                                }
                                .build()
                    } else {
                        FormBody.Builder()
                                .apply {
                                    for ((name, value) in request.params ?: mapOf()) {
                                        add(name, value)
                                    }
                                }
                                .build()
                    }


                    val httpRequest = Request.Builder()
                            .post(requestBody)
                            .url(request.buildUrl())
                            .build()

                    val call = request.requestClient.newCall(httpRequest)

                    call.execute().run {
                        this@NotesLookupCoroutine.request.debug("post request finish, $httpRequest -> $this")
                        if (isSuccessful) {
                            if (isSuccessful) {
                                ApiResult.Companion.jsonParser.adapter(NotesEvent::class.java).fromJson(body?.string()!!)!! as ApiResult
                            } else {
                                ApiResult().apply {
                                    this.ok = false
                                    this.error = ErrorInfo("request_error", "网络错误")
                                }
                            }
                        } else {
                            close()
                            ApiResult().apply {
                                this.ok = false
                                this.error = ErrorInfo("network_error", "无法访问服务")
                            }
                        }
                    }

                } catch (e: Throwable) {
                    request.error("post request error", e)
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("network_error", "请求异常")
                    }
                }
            }

            // Checked again because the context may have died during the call. Null here drops the
            // result.
            if (poolContext.alive) result else null
        }?.let { result ->
            try {
                val context = poolContext.get()
                // The snackbar appears only for an ok NotesEvent with at least one note, while the
                // context is still present.
                if (result.ok && result is NotesEvent && !result.notes.isEmpty() && context != null) {
                    listener.fragment.makeSnackbar("可以为该文章写笔记", Snackbar.LENGTH_LONG)
                            .apply {
                                setAction("添加笔记", OpenNotesClickListener(result, this@NotesLookupCoroutine))
                                show()
                            }
                }
            } catch (e: java.lang.Exception) {
                // Failures while building the snackbar are printed and swallowed.
                e.printStackTrace()
            }
        }
    }


    /**
     * The cast to NotesEvent in onClick holds because invoke attaches this listener only to a
     * NotesEvent result.
     */
    class OpenNotesClickListener(val result: ApiResult, val lookup: NotesLookupCoroutine) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Opens the first note, which exists because the notes list was checked as non-empty
            // before the action was set.
            lookup.listener.fragment.requireContext().startActivity(DeepLinkRouter.createNoteIntent(lookup.listener.fragment.requireContext(), (result as NotesEvent).notes.first().id))
        }
    }

}
