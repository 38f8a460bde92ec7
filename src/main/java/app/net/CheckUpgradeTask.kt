/*
 * Fetches the app-upgrade check from the server on Pool.NET and hands a successful result to the
 * caller's callback. fetch picks getRequest for GET and postRequest for every other method. Both
 * turn any HTTP failure or thrown error into an ApiResult with ok false instead of throwing. Back
 * in run, only an ok result with a still-live pool context records the check time and reaches the
 * callback.
 */
package app.net

import android.content.Context
import android.preference.PreferenceManager
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.CheckUpgradeResponse
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class CheckUpgradeTask(
        private val poolContext: PoolContext<*>,
        private val request: ApiRequest,
        private val caller: Caller) {

    suspend fun run(scope: CoroutineScope) {
        // the result is dropped when the pool context is no longer alive
        val result = withContext(Pool.NET) {
            // alive is read both before and after the blocking fetch, so a context that dies
            // during the network call also drops the result; a null here ends run with no
            // callback.
            if (poolContext.alive) fetch().let { fetched -> if (poolContext.alive) fetched else null } else null } ?: return
        try {
            // A result with ok false returns here, so failures never reach the callback and never
            // update the timestamp.
            val context = (poolContext.get() as Context?).takeIf { result.ok } ?: return
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The time is stored in epoch milliseconds before the callback runs, so it is saved
            // even if the callback throws.
            prefs.edit().putLong("check-app-upgrade", System.currentTimeMillis()).apply()
            caller.callback?.invoke(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetch(): ApiResult = (if(request.method == Method.GET) getRequest() else postRequest())

    private fun getRequest(): ApiResult = try {
        val httpRequest = buildUrl(request).let { Request.Builder().url(it).build() }
        val call = request.requestClient.newCall(httpRequest)
        val resp = call.execute()
        request.debug("get request finish, $httpRequest -> $resp")
        when {
            // An unsuccessful response is closed here because its body is never read; a successful
            // one is consumed by parseBody.
            !resp.isSuccessful -> ApiResult().also { result ->
                resp.close()
                result.ok = false
                result.error = ErrorInfo("network_error", "无法访问服务") }
            resp.isSuccessful -> parseBody(resp)
            else -> ApiResult().also { result ->
                result.ok = false
                result.error = ErrorInfo("request_error", "网络错误") }
        }
    } catch (t: Throwable) {
        request.error("get request error", t)
        ApiResult().also { result ->
            result.ok = false
            result.error = ErrorInfo("network_error", "请求异常") }
    }

    private fun postRequest(): ApiResult = try {
        val body = request.body
        // With a body, the request is multipart with the body as a part named file plus each param
        // as a text field; without one, params become a URL-encoded form, empty when params is
        // null.
        val form : RequestBody = if(body != null) {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                addFormDataPart("file", "file", body)
                request.params?.forEach { addFormDataPart(it.key, it.value) }
            }.build()
        } else {
            val builder = FormBody.Builder()
            request.params?.forEach { (k, v) ->
                builder.add(k, v)
            }
            builder.build()
        }
        val httpRequest = Request.Builder().post(form).url(buildUrl(request)).build()
        val call = request.requestClient.newCall(httpRequest)
        val resp = call.execute()
        request.debug("post request finish, $httpRequest -> $resp")
        when {
            !resp.isSuccessful -> ApiResult().also { result ->
                resp.close()
                result.ok = false
                result.error = ErrorInfo("network_error", "无法访问服务") }
            resp.isSuccessful -> parseBody(resp)
            else -> ApiResult().also { result ->
                result.ok = false
                result.error = ErrorInfo("request_error", "网络错误") }
        }
    } catch (t: Throwable) {
        request.error("post request error", t)
        ApiResult().also { result ->
            result.ok = false
            result.error = ErrorInfo("network_error", "请求异常") }
    }

    private fun parseBody(response: Response): ApiResult {
        // string() reads and closes the body; a missing body or a null parse trips !! and throws,
        // which the calling method's catch turns into a network_error result.
        return ApiResult.jsonParser.adapter(CheckUpgradeResponse::class.java).fromJson(response.body?.string()!!)!!
    }
}
