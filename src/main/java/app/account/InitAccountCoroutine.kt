/*
 * Asks the server to open the user's profile as soon as this object is constructed. The blocking
 * HTTP work runs on Pool.NET and the result is handled on Pool.UI. AsyncApiCall.run moves to the
 * network dispatcher, where ApiCallBody builds an OkHttp request from the ApiRequest and executes
 * it. A failed status or any thrown error becomes an ApiResult with ok = false and an ErrorInfo,
 * and a successful body is parsed as JSON. The PoolContext liveness flag is checked before and
 * after the call, and a null result makes run do nothing.
 */
package app.account

import android.view.View
import android.widget.Toast
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

/**
 * Constructing this starts the request at once. The fragment is reached through a PoolContext<*>, so
 * the result is dropped if that context is no longer alive.
 */
internal class InitAccountCoroutine(scope: CoroutineScope, view: View, private val fragment: OpenProfileFragment) {
    /**
     * All work starts in init, so constructing the object is the only call needed to send the
     * request.
     */
    init {
        val req = ApiRequest.get("/v2/user.profile.openMyself")

        // Wrapping the fragment lets both the background body and run test context.alive before
        // they use the result.
        val poolContext = PoolContext(fragment)

        // GlobalScope is not tied to the scope passed in, so an abandoned fragment is handled
        // through the PoolContext checks and not through cancellation.
        GlobalScope.launch(Pool.UI) {
            AsyncApiCall(poolContext, req).run()
        }
    }

    private inner class AsyncApiCall constructor(val context: PoolContext<OpenProfileFragment>, val request: ApiRequest) {
        /**
         * Runs synchronously on the thread that invokes it; run calls it inside
         * withContext(Pool.NET) so the blocking execute stays off the UI dispatcher.
         */
        private inner class ApiCallBody constructor(private val scope: CoroutineScope) {
            operator fun invoke(): ApiResult? {
                // If the context is already dead, this is null and no network call is made.
                val result =
                    if (context.alive)
                        if (request.method == Method.GET) {
                            try {
                                val req = Request.Builder().url(request.buildUrl()).build()
                                // execute() blocks until a response arrives or throws, and the
                                // catch below handles the throw.
                                val response = request.requestClient.newCall(req).execute()
                                request.debug("get request finish, $req -> $response")
                                if (response.isSuccessful) {
                                    if (response.isSuccessful) {
                                        // A null body or a JSON null trips a !! here, and the
                                        // catch turns that into a network_error result.
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                                    } else {
                                        ApiResult().apply {
                                            ok = false
                                            error = ErrorInfo("request_error", "网络错误")
                                        }
                                    }
                                } else {
                                    // The body of a failed response is never read, so it is closed
                                    // here to release the connection.
                                    response.close()
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("network_error", "无法访问服务")
                                    }
                                }
                            } catch (e: Throwable) {
                                // Catching Throwable covers I/O failures, JSON parse errors and
                                // the null assertions above alike.
                                request.error("get request error", e)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        } else {
                            try {
                                // With a request body, a multipart form carries it as the part
                                // named "file" and adds the params as extra fields; without one,
                                // the params go into a URL-encoded form, which is empty when
                                // params is null.
                                val body = if (request.body != null) {
                                    val builder = MultipartBody.Builder()
                                    builder.setType(MultipartBody.FORM)
                                    builder.addFormDataPart("file", "file", request.body!!)
                                    request.params?.forEach {
                                        builder.addFormDataPart(it.key, it.value)
                                    }
                                    builder.build()
                                } else {
                                    val builder = FormBody.Builder()
                                    request.params?.forEach {
                                        builder.add(it.key, it.value)
                                    }
                                    builder.build()
                                }
                                val req = Request.Builder().post(body).url(request.buildUrl()).build()
                                val response = request.requestClient.newCall(req).execute()
                                request.debug("post request finish, $req -> $response")
                                if (!response.isSuccessful)
                                    ApiResult().apply {
                                        // The failed response is closed before the error fields
                                        // are set, because its body is not parsed.
                                        response.close()
                                        ok = false
                                        error = ErrorInfo("network_error", "无法访问服务")
                                    }
                                else if (!response.isSuccessful) {
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("request_error", "网络错误")
                                    }
                                } else {
                                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                                }
                            } catch (e: Throwable) {
                                request.error("post request error", e)
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "请求异常")
                                }
                            }
                        }
                    else null
                // A second liveness check drops a finished result if the fragment died during the
                // call; for example, leaving the screen mid-request yields null and run does
                // nothing.
                return if (context.alive) result else null
            }
        }

        suspend fun run() {
            // withContext suspends the UI coroutine until the network body returns, then resumes
            // on Pool.UI with its value.
            val result: ApiResult? = withContext(Pool.NET) { ApiCallBody(this).invoke() }
            if (result != null) {
                try {
                    // Any exception from context.get() or from the fragment calls below lands in
                    // the catch and is only printed.
                    context.get()
                    if (result.ok) {
                        this@InitAccountCoroutine.fragment.onProfileOpened()
                    } else {
                        // requireActivity throws IllegalStateException when the fragment is
                        // detached, and the catch below absorbs it.
                        Toast.makeText(
                            this@InitAccountCoroutine.fragment.requireActivity(),
                            result.error?.desc ?: "开通失败",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
