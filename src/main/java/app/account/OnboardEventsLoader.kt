/*
 * Loads onboarding events for OnboardActivity. The blocking OkHttp call runs on Pool.NET and is a
 * GET or a POST, chosen by the request's method. Back on the caller's context, the progress bar is
 * hidden and the events are bound. Network, HTTP and parse failures become an ApiResult with
 * ok=false and an ErrorInfo instead of thrown exceptions. poolContext.alive is checked before and
 * after the call; when it is false the result is null and the UI is left untouched.
 */
package app.account

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import android.util.Log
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
import okhttp3.RequestBody
import okhttp3.Response

class OnboardEventsLoader(private val poolContext: PoolContext<*>, private val request: ApiRequest, private val activity: OnboardActivity) {

    suspend fun load(scope: CoroutineScope) {
        // withContext moves only the network work to Pool.NET; the UI steps below resume on the
        // caller's dispatcher.
        val response = withContext(Pool.NET) {
            fetchEvents()
        }
        // Null means the pool context was not alive, so even the progress bar stays visible.
        if (response != null) {
            try {
                val context = poolContext.get() as Context
                val loggerTag = activity.loggerTag
                // The response is only logged when the activity's tag is loggable at INFO.
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "load onboard events $response")
                }
                val progress = activity.findViewById<ProgressBar>(R.id.loading)
                // The spinner is hidden for failed results too, but only a successful
                // EventsResponse binds sections, with null events becoming an empty list.
                progress.visibility = View.GONE
                if (response.ok && response is EventsResponse) {
                    activity.bindSections(response.events ?: emptyList())
                }
            } catch (e: Exception) {
                // Exceptions from these UI steps are printed and dropped, so they never reach the
                // coroutine.
                e.printStackTrace()
            }
        }
    }

    private fun fetchEvents(): ApiResult? {
        // Skips the network entirely when the context is already gone.
        if (!poolContext.alive) return null

        val response =
            if (request.method == Method.GET) {
                getRequest()
            }
            else {
                postRequest()
            }

        // Checked again because the blocking call may outlive the context.
        if (!poolContext.alive) {
            return null
        }
        return response
    }

    private fun getRequest(): ApiResult {
        try {
            val raw = Request.Builder()
                .url(buildUrl(request))
                .build()

            // execute() blocks the current thread, which is why load runs this on Pool.NET.
            val response = request.requestClient.newCall(raw).execute()

            request.debug("get request finish, $raw -> $response")

            val result: ApiResult
            if (response.isSuccessful) {

                result = parseEvents(response)

            } else {
                // A non-2xx response is closed here so its connection is released without reading
                // the body.
                response.close()

                result = ApiResult()
                result.ok = false
                result.error = ErrorInfo("network_error", "无法访问服务")
            }

            return result
        } catch (e: Throwable) {

            request.error("get request error", e)

            val result = ApiResult()
            result.ok = false
            result.error = ErrorInfo("network_error", "请求异常")
            return result
        }
    }

    private fun postRequest(): ApiResult {
        try {
            val body: RequestBody
            // With a body, the request is a multipart form: a part named "file" plus each param as
            // a text field. Without one, the params go in a URL-encoded form, which is empty when
            // params is null.
            if (request.body != null) {
                body = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)

                    addFormDataPart("file", "file", request.body!!)

                    request.params?.forEach {
                        addFormDataPart(it.key, it.value)
                    }
                }.build()
            } else {
                val formBuilder = FormBody.Builder()

                request.params?.forEach {
                    formBuilder.add(it.key, it.value)
                }
                body = formBuilder.build()
            }

            val raw = Request.Builder()
                .post(body)
                .url(buildUrl(request))
                .build()

            val response = request.requestClient.newCall(raw).execute()

            request.debug("post request finish, $raw -> $response")

            if (!response.isSuccessful) {
                response.close()
                val result = ApiResult()
                result.ok = false
                result.error = ErrorInfo("network_error", "无法访问服务")
                return result
            }

            val result: ApiResult = parseEvents(response)

            return result
        } catch (e: Throwable) {
            request.error("post request error", e)

            val result = ApiResult()
            result.ok = false
            result.error = ErrorInfo("network_error", "请求异常")
            return result
        }
    }

    private fun parseEvents(response: Response): ApiResult {
        if (!response.isSuccessful) {
            val result = ApiResult()
            result.ok = false
            result.error = ErrorInfo("request_error", "网络错误")
            return result
        }
        val parser = ApiResult.jsonParser.adapter(EventsResponse::class.java)
        // The body is read once as a string; a null body or a JSON null hits !! and throws, which
        // the calling request method catches.
        return parser.fromJson(response.body?.string()!!)!!
    }
}
