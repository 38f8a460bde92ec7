/*
 * Sends one request that adds an imported subscription to a category, then records the event and
 * advances the shared import progress. moveToCategory builds the request and launches a coroutine
 * that runs the call on Pool.NET and finishes on Pool.UI. Depending on the request method,
 * getRequest or postRequest executes it, and both return a failed ApiResult instead of throwing.
 * parseResponse turns a successful body into an IdResponse. The host is checked through
 * PoolContext before and after the network call, so nothing is recorded once it is no longer
 * alive.
 */
package app.net.request

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.IdResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Event
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

/**
 * 把导入的订阅加入指定的分类里面
 */
class CategoryMoveAction(private val host: ImporterFragment,
                         private val events: MutableList<Event>,
                         private val progressAction: ImportProgressAction) : (Event, Long) -> Unit {

    /**
     * Lets the action be passed around as an (Event, Long) callback, where the Long is the
     * category id.
     */
    override fun invoke(event: Event, keyId: Long) {
        moveToCategory(event, keyId)
    }

    fun moveToCategory(event: Event, keyId: Long) {
        // Throws before any request is built if the event has no listInfo or no listId.
        val listId = event.listInfo?.listId!!
        val builder = ApiRequest.Builder("/v2/user.subscription.addToCategories")
        // 把网站加入该分类
        builder.params = mapOf("list_ids" to listId, "category_ids" to keyId.toString())
        val request = builder.build()
        val context = PoolContext(host)
        GlobalScope.launch(Pool.UI) {
            // The alive check runs twice, before the call and after it returns, so a host that
            // went away during the request yields null and the UI block is skipped.
            val result = withContext(Pool.NET) { if (context.alive) {
                val result = if (request.method == Method.GET) getRequest(request) else postRequest(request)
                if (context.alive) result else null
            } else null }
            // This runs whenever a result exists, even if it.ok is false, so failed moves still
            // count towards progress.
            result?.let {
                try {
                    val fragment = context.get()
                    if (Log.isLoggable(host.loggerTag, Log.INFO))
                        Log.i(host.loggerTag, "opml import success, ${event.listInfo?.name} with category move ${it.ok}")
                    event.isSelected = true
                    events.add(event)
                    // Counts this event as completed towards the shared total.
                    progressAction.updateProgress()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun getRequest(request: ApiRequest): ApiResult {
        return try {
            val httpRequest = Request.Builder()
                    .url(buildUrl(request))
                    .build()
            // A blocking call, which is acceptable here only because it runs inside the Pool.NET
            // context.
            val httpResponse = request.requestClient.newCall(httpRequest).execute()
            request.debug("get request finish, $httpRequest -> $httpResponse")
            if (httpResponse.isSuccessful) {
                parseResponse(httpResponse)
            } else {
                // Unsuccessful responses are closed here because their body is never read.
                httpResponse.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            request.error("get request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun postRequest(request: ApiRequest): ApiResult {
        return try {
            // A request with a body becomes a multipart form whose file part is named "file", with
            // params added as extra parts; otherwise the params are sent as a url-encoded form.
            val requestBody = if (request.body != null) {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                body.addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { requestBody -> body.addFormDataPart(requestBody.key, requestBody.value) }
                body.build()
            } else {
                val body = FormBody.Builder()
                request.params?.forEach { requestBody -> body.add(requestBody.key, requestBody.value) }
                body.build()
            }
            val httpRequest = Request.Builder().post(requestBody)
                    .url(buildUrl(request))
                    .build()
            val httpResponse = request.requestClient.newCall(httpRequest).execute()
            request.debug("post request finish, $httpRequest -> $httpResponse")
            if (httpResponse.isSuccessful) {
                parseResponse(httpResponse)
            } else {
                httpResponse.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            request.error("post request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun parseResponse(response: Response): ApiResult {
        // Throws if the body or the parsed JSON is null; the callers' catch turns that into a
        // failed result.
        return ApiResult.jsonParser.adapter(IdResponse::class.java).fromJson(response.body?.string()!!)!!
    }
}
