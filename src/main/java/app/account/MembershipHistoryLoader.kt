/*
 * Loads the membership invitation history over HTTP and shows it in the membership activity. load
 * switches to the network pool and picks getRequest for GET or postRequest for any other method.
 * Both helpers build an OkHttp call from buildUrl and the request's client, then pass successful
 * responses to parseResponse, which reads the body as an InvitationHistoryResponse. HTTP errors
 * and thrown exceptions never escape these helpers; they come back as an ApiResult with ok false
 * and code network_error. Back on the caller's context, load shows the history section only when
 * entries exist, then hands the list to the activity.
 */
package app.account

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.InvitationHistoryResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.page.account.MembershipActivity
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * context reports whether the owner is still alive and supplies the Android Context. request
 * carries the method, params, optional body, client and logger.
 */
class MembershipHistoryLoader(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: MembershipActivity
) {

    suspend fun load() {
        // The request runs on the network pool; its result is dropped once the owner is no longer alive
        val actionResult: ApiResult? = withContext(Pool.NET) {
            // Skips the network call entirely if the owner died before the pool picked up the
            // work.
            if (!context.alive) return@withContext null

            val result = when (request.method) {
                Method.GET -> getRequest(request)
                else -> postRequest(request)
            }

            // Checked again after the blocking call, because the owner may have gone away while
            // the request ran; null tells the code below to touch no views.
            return@withContext if (context.alive) result else null
        }

        if (actionResult != null) {
            try {
                // The cast targets a nullable Context, so a cleared reference yields null and the
                // view update is skipped instead of failing.
                val ctx = context.get() as Context?
                if (actionResult.ok && ctx != null) {
                    // Only an InvitationHistoryResponse carries the list; any other successful
                    // ApiResult type is ignored here.
                    if (actionResult is InvitationHistoryResponse) {
                        val history = actionResult.membershipHistory

                        // With an empty history the title and list keep their current visibility,
                        // yet addMembershipHistory is still called with the empty list.
                        if (history.isNotEmpty()) {
                            activity.findViewById<TextView>(R.id.history_title).visibility = View.VISIBLE
                            activity.findViewById<LinearLayout>(R.id.history).visibility = View.VISIBLE
                        }

                        activity.addMembershipHistory(history)
                    }
                }
            } catch (e: Exception) {
                // Any failure while updating views is printed and swallowed, so load still returns
                // normally.
                e.printStackTrace()
            }
        }
    }

    /**
     * A non-successful status gives ok false with code request_error. Otherwise the whole body is
     * read as a string and parsed with the shared JSON parser. A missing body or a null parse
     * result throws at the !! operators, and the callers' catch turns that into a network_error
     * result.
     */
    private fun parseResponse(response: Response): ApiResult {
        if (!response.isSuccessful) {
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        }
        val adapter = ApiResult.jsonParser.adapter(InvitationHistoryResponse::class.java)
        val responseBody = response.body?.string()!!
        val parsed = adapter.fromJson(responseBody)
        return parsed!!
    }

    /**
     * Runs a blocking GET on the calling thread, so it must stay off the main thread, as load
     * ensures through Pool.NET. The request has only a URL and no body.
     */
    private fun getRequest(request: ApiRequest): ApiResult {
        return try {
            val url = buildUrl(request)

            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
            val httpRequest = requestBuilder.build()

            val call = request.requestClient.newCall(httpRequest)

            // execute blocks until a response arrives; an I/O failure is thrown and caught below.
            val response = call.execute()
            request.info("get request finish, $httpRequest -> $response")

            if (response.isSuccessful) {
                parseResponse(response)
            } else {
                // Closed here because this branch never reads the body; on success, parseResponse
                // consumes it with string().
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (t: Throwable) {
            // Catches Throwable, so a parse failure inside parseResponse also ends up as this
            // generic failed result, logged through the request.
            request.error("get request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    "请求异常"
                )
            }
        }
    }

    /**
     * Sends a POST whose body shape depends on whether request.body is set, then handles the
     * response exactly as getRequest does.
     */
    private fun postRequest(request: ApiRequest): ApiResult {
        return try {
            val requestBody: RequestBody

            // With a body, this builds a multipart form: the data goes in a part named file with
            // filename file, followed by every param as a text part. Without a body, it builds a
            // url-encoded form of params only, and null params give an empty form.
            if (request.body != null) {
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)

                val data = request.body

                if (data != null) {
                    builder.addFormDataPart("file", "file", data)
                }

                request.params?.let { params ->
                    params.forEach { (name, value) -> builder.addFormDataPart(name, value) }
                }

                requestBody = builder.build()
            } else {
                val formBuilder = FormBody.Builder()

                request.params?.let { params ->
                    params.forEach { (name, value) ->
                        formBuilder.add(name, value)
                    }
                }

                requestBody = formBuilder.build()
            }

            val url = buildUrl(request)

            val requestBuilder = Request.Builder()
            requestBuilder.post(requestBody)
            requestBuilder.url(url)

            val httpRequest = requestBuilder.build()

            val call = request.requestClient.newCall(httpRequest)

            val response = call.execute()

            request.info("post request finish, $httpRequest -> $response")

            if (response.isSuccessful) {
                parseResponse(response)
            } else {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (t: Throwable) {
            // Same fallback as the GET path; only the log message differs.
            request.error("post request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo(
                    "network_error",
                    "请求异常"
                )
            }
        }
    }
}
