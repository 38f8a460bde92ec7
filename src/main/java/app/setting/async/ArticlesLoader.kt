/*
 * Loads help-center events over the network and shows them in the activity. load picks GET or POST
 * by the request method and runs it on the network pool. The result is dropped if the pool context
 * stops being alive. Both fetch paths turn every outcome into an ApiResult: a parsed
 * EventsResponse, or one with ok false and an ErrorInfo. Afterwards the loading bar is hidden, and
 * events are listed only for a successful EventsResponse.
 */
package app.setting.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.EventsResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.page.setting.HelpCenterActivity
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

class ArticlesLoader(
    private val contextRef: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: HelpCenterActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        // A null result here means the context died, so load returns early and the loading bar
        // stays visible.
        val json = withContext(Pool.NET) {
            if (!contextRef.alive) return@withContext null
            val response =
                if (request.method == Method.GET) fetchGet(request) else fetchPost(request)
            if (!contextRef.alive) return@withContext null
            response
        } ?: return

        try {
            // A null or non-Context value makes this cast throw, and the catch below then skips
            // every view update.
            contextRef.get() as Context
            val progressBar = activity.findViewById<ProgressBar>(R.id.loading)
            progressBar.visibility = View.GONE
            // An error result is a plain ApiResult, not an EventsResponse, so it fails this check
            // and the list is left unchanged; null events show as an empty list.
            if (json.ok && json is EventsResponse) {
                activity.showArticles(json.events ?: emptyList())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchGet(request: ApiRequest): ApiResult {
        return try {
            val req = Request.Builder().url(buildUrl(request)).build()
            val response = request.requestClient.newCall(req).execute()
            request.debug("get request finish, $req -> $response")
            // A non-2xx response is closed here because its body is never read.
            if (response.isSuccessful) {
                if (response.isSuccessful) {
                    // The !! makes a null body or a JSON null throw, which the catch turns into a
                    // failed result.
                    ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(response.body!!.string())!!
                } else ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
            } else ApiResult().apply { response.close(); ok = false; error = ErrorInfo("network_error", "无法访问服务") }
        } catch (tr: Throwable) {
            // Any Throwable, parse errors included, is logged and returned as a failed result
            // rather than reaching load.
            request.error("get request error", tr)
            ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }

    private fun fetchPost(request: ApiRequest): ApiResult {
        return try {
            val body = request.body
            val params = request.params
            val postBody = when {
                // With a body, it is sent as the multipart part named file, followed by each param
                // as a text part.
                body != null -> {
                    val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    bodyBuilder.addFormDataPart("file", "file", body)
                    params?.forEach { (k, v) ->
                        bodyBuilder.addFormDataPart(k, v)
                    }
                    bodyBuilder.build()
                }

                else -> {
                    // Without a body, params go in a URL-encoded form, which is empty when params
                    // is null.
                    val formBuilder = FormBody.Builder()
                    params?.forEach { (k, v) ->
                        formBuilder.add(k, v)
                    }
                    formBuilder.build()
                }
            }
            // The URL comes from buildUrl as in fetchGet; only the method and body differ.
            val req = Request.Builder().post(postBody).url(buildUrl(request)).build()
            val response = request.requestClient.newCall(req).execute()
            request.debug("post request finish, $req -> $response")
            if (response.isSuccessful) {
                if (response.isSuccessful) {
                    ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(response.body!!.string())!!
                } else ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
            } else ApiResult().apply { response.close(); ok = false; error = ErrorInfo("network_error", "无法访问服务") }
        } catch (tr: Throwable) {
            request.error("post request error", tr)
            ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
        }
    }
}
