/*
 * Fetches a user event list on the network pool and, while the pool context stays alive, hides the
 * onboarding spinner and passes the events to the activity. load runs the request inside Pool.NET,
 * then continues on the caller's dispatcher to touch views. fetchEvents picks GET or POST from the
 * request method. Both paths parse a successful body as EventsResponse and turn HTTP failures or
 * thrown errors into a plain ApiResult with ok false and an ErrorInfo.
 */
package app.account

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
import com.eldabex.page.account.OnboardActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class LoadUserEventsCoroutine(
    private val scope: CoroutineScope,
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: OnboardActivity
) {
    suspend fun load() {
        val result = withContext(Pool.NET) {
            // Liveness is checked before the blocking call and again after it, so a context that
            // died mid-request gives null and the UI code below is skipped.
            if (poolContext.alive) {
                request.fetchEvents().takeIf { poolContext.alive }
            } else null
        }
        // A failed ApiResult is not null, so the spinner is hidden even when loading failed.
        if (result != null) {
            try {
                // the pool context is expected to hold a Context
                poolContext.get() as Context?
                activity.info { "load onboard user events $result" }

                // Any exception here, including a failed Context cast above or a missing view, is
                // caught below and only printed.
                val loadingView = activity.findViewById<ProgressBar>(R.id.loading)
                loadingView.visibility = View.GONE;

                // Error results are plain ApiResult objects, so the type check filters them out; a
                // null events list binds as empty.
                if (result.ok && result is EventsResponse) {
                    activity.bindUsers(result.events ?: listOf())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun ApiRequest.fetchEvents(): ApiResult {
        val request = this
        return if (request.method == Method.GET) fetchGet() else fetchPost()
    }

    /**
     * execute blocks the thread; load reaches this only inside withContext(Pool.NET).
     */
    private fun ApiRequest.fetchGet(): ApiResult {
        return try {
            val httpRequest = Request.Builder().url(buildUrl()).build()
            val response = requestClient.newCall(httpRequest).execute()
            info("get request finish, $httpRequest -> $response")
            if (response.isSuccessful) {
                // parsing checks the response status once more
                if (response.isSuccessful) {
                    val adapter = ApiResult.jsonParser.adapter(EventsResponse::class.java)
                    // A null body or a JSON null makes a !! throw, which the catch below turns
                    // into the generic network_error result.
                    adapter.fromJson(response.body?.string()!!)!!
                } else {
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // The failed response is closed here; on success, reading the body as a string
                // consumes and closes it.
                response.close()
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (err: Throwable) {
            error("get request error", err)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun ApiRequest.fetchPost(): ApiResult {
        return try {
            val file = body
            val req =
                if (file != null) {
                    // With a file body, a multipart form carries the file in a part named file,
                    // then each param as a text part.
                    val req = MultipartBody.Builder()
                    req.setType(MultipartBody.FORM)
                    req.addFormDataPart("file", "file", file)
                    params?.forEach { (key, value) -> req.addFormDataPart(key, value) }
                    req.build()
                } else {
                    // Without a file, params are sent URL-encoded; null params give an empty form.
                    val req = FormBody.Builder()
                    params?.forEach { (key, value) -> req.add(key, value) }
                    req.build()
                }
            val httpRequest = Request.Builder()
                .post(req).url(buildUrl())
                .build()
            val response = requestClient.newCall(httpRequest).execute()
            info("post request finish, $httpRequest -> $response")
            if (response.isSuccessful) {
                // parsing checks the response status once more
                if (response.isSuccessful) {
                    val adapter = ApiResult.jsonParser.adapter(EventsResponse::class.java)
                    adapter.fromJson(response.body?.string()!!)!!
                } else {
                    ApiResult().apply {
                        this.ok = false
                        this.error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                response.close()
                ApiResult().apply {
                    this.ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (err: Throwable) {
            error("post request error", err)
            ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

}
