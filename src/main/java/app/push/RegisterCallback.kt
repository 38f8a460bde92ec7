/*
 * Takes the register id delivered by MixPush and reports it to the server at /v2/push.register.
 * callback logs the registration and passes a non-empty id to updateDeviceId, which builds the
 * request and launches a GlobalScope coroutine on Pool.UI. That coroutine switches to Pool.NET
 * only for callApi, which checks the PoolContext's alive flag around the call. The request is sent
 * synchronously with OkHttp as GET or POST according to its method. Any failure comes back as an
 * ApiResult with ok false and an ErrorInfo rather than as an exception.
 */
package app.push

import android.content.Context
import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.mixpush.core.GetRegisterIdCallback
import com.mixpush.core.MixPushPlatform
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class RegisterCallback(private val client: PushClient) : GetRegisterIdCallback() {

    override fun callback(registration: MixPushPlatform?) {
        val tag = client.loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "receive register $registration")
        }

        val deviceId = registration?.regId
        // A null registration, a null regId and an empty string all skip the upload.
        if (!deviceId.isNullOrEmpty()) {
            updateDeviceId(deviceId)
        }
    }

    private fun updateDeviceId(deviceId: String) {
        val context = client.application
        val builder = ApiRequest.builder("/v2/push.register")
        builder.params = mapOf(
            "device_id" to deviceId,
            "brand" to "xiaomi",
        )
        val request = builder.build()
        // callApi checks the alive flag of this PoolContext before and after the request.
        val ctx = PoolContext(context)
        // The coroutine is not tied to any lifecycle; it starts on Pool.UI, and only the blocking
        // call moves to Pool.NET.
        GlobalScope.launch(Pool.UI) { updateDeviceId(ctx, request) }
    }

    private  suspend fun updateDeviceId(context: PoolContext<Context>, request: ApiRequest) {
        // withContext suspends until callApi returns and then resumes on Pool.UI; null means the
        // context was no longer alive.
        val apiResult = withContext(Pool.NET) { callApi(context, request) }
        if (apiResult != null) {
            try {
                // The value is unused; if get throws, the catch prints the stack trace and the
                // success log is skipped.
                context.get()
                val tag = client.loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    Log.i(tag, "update device id $apiResult")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Returns null when the context is gone before or after the request.
    private fun callApi(context: PoolContext<Context>, request: ApiRequest): ApiResult? {
        if (context.alive) {
            val apiResult = performRequest(request)
            if (context.alive) {
                return apiResult
            }
        }
        return null
    }

    private fun performRequest(request: ApiRequest): ApiResult {
        // Any method other than GET is sent as a POST.
        return if (request.method == Method.GET) {
            request.getRequest()
        } else {
            request.postRequest()
        }
    }

    private fun ApiRequest.getRequest(): ApiResult {
        try {
            val request = Request.Builder()
                .url(buildUrl(this))
                .build()
            // execute blocks the calling thread, which here is the Pool.NET dispatcher.
            val response = requestClient.newCall(request).execute()
            debug("get request finish, $request -> $response")
            if (response.isSuccessful) {
                return if (response.isSuccessful) {
                    // The body is parsed as ApiResult JSON; a missing body or a null parse result
                    // throws, and the catch below turns it into network_error.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // For a non-2xx status such as 404, the body is never read, so the response is
                // closed here, and the result is ok false with network_error.
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun ApiRequest.postRequest(): ApiResult {
        try {
            val formBody: RequestBody
            // With a body, the request is multipart: the body goes into a part named file,
            // followed by one text part for each param.
            if (body != null) {
                val multipart = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                multipart.addFormDataPart("file", "file", body!!)
                params?.forEach { (key, value) ->
                    multipart.addFormDataPart(key, value)
                }
                formBody = multipart.build()
            } else {
                // Without a body, params are form-url-encoded, and null params give an empty form.
                val builder = FormBody.Builder()
                params?.forEach { (key, value) ->
                    builder.add(key, value)
                }
                formBody = builder.build()
            }

            val request = Request.Builder()
                .post(formBody)
                .url(buildUrl(this))
                .build()
            val response = requestClient.newCall(request).execute()
            debug("post request finish, $request -> $response")
            // Responses are handled as in getRequest: parsed JSON on 2xx, network_error on any
            // other status or on any throwable.
            if (response.isSuccessful) {
                return if (response.isSuccessful) {
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}
