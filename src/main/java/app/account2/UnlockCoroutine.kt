/*
 * Sends an unlock API request and, when the response is a successful MembershipResponse, stores
 * its membership through updateAccountInfo before invoking the caller's callback. The blocking
 * HTTP work happens in unlockRequest on the Pool.NET dispatcher, while the account update and
 * callback run after withContext returns. A null result skips both steps.
 */
package app.account2

import org.jetbrains.anko.error
import org.jetbrains.anko.debug
import android.content.Context

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.MembershipResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl

import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

internal suspend fun AccountManager.unlockCoroutine(poolContext: PoolContext<*>, request: ApiRequest, caller: Caller?) {
    // unlockRequest returns null whenever the pool context is not alive, which is how a dead
    // screen or owner suppresses the update and callback.
    val result = withContext(Pool.NET) { poolContext.unlockRequest(request) }
    if(result != null){
        try{
            poolContext.get() as Context?
            if(result.ok && result is MembershipResponse){
                // Only an ok MembershipResponse updates the account; a failed or differently typed
                // result leaves account info untouched.
                updateAccountInfo(membership = result.membership)
            }
            // The callback gets every non-null result, failures included; any exception here or in
            // updateAccountInfo is printed and swallowed.
            caller?.callback?.invoke(result)
        }catch (e: Exception){ e.printStackTrace() }
    }
}
// Returns null when the pool context is no longer alive before or after the request.
private suspend fun PoolContext<*>.unlockRequest(request: ApiRequest): ApiResult? {
    if(!alive) return null
    val result = if(request.method == Method.GET) {
        try {
            val httpRequest = Request.Builder().url(request.buildUrl()).build()
            request.requestClient.newCall(httpRequest).execute().let { response ->
                request.debug("get request finish, $httpRequest -> $response")
                // The response is closed explicitly only on a non-2xx status; on success string()
                // consumes the body, and a null body or null parse throws into the catch.
                if(!response.isSuccessful) ApiResult().apply { response.close(); ok = false;error = ErrorInfo("network_error", "无法访问服务") }
                else if(response.isSuccessful) ApiResult.jsonParser.adapter(MembershipResponse::class.java).fromJson(response.body?.string()!!)!!
                else ApiResult().apply { ok = false;error = ErrorInfo("request_error", "网络错误") }
            }
        } catch (t: Throwable){
            // Network and parse errors are logged and turned into a failed network_error result
            // rather than thrown to the coroutine.
            request.error("get request error", t)
            ApiResult().apply { ok = false;error = ErrorInfo("network_error", "请求异常") }
        }
    }else{
        try {
            // The POST body is multipart when request.body is set, with the file part followed by
            // params as form fields, and a plain url-encoded form of params otherwise.
            val body = if(request.body != null) {
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "file", request.body!!).also { b ->
                        request.params?.forEach {
                            b.addFormDataPart(it.key, it.value)
                        }
                    }.build()
            }else{
                FormBody.Builder().also { b ->
                    request.params?.forEach {
                        b.add(it.key, it.value)
                    }
                }.build()
            }
            // POST and GET both use buildUrl(); only the POST request carries params in the body.
            val httpRequest = Request.Builder()
                .post(body).url(request.buildUrl()).build()
            request.requestClient.newCall(httpRequest).execute().let { response ->
                    request.debug("post request finish, $httpRequest -> $response")
                    if(!response.isSuccessful) ApiResult().apply { response.close(); ok = false;error = ErrorInfo("network_error", "无法访问服务") }
                    else if(response.isSuccessful) ApiResult.jsonParser.adapter(MembershipResponse::class.java).fromJson(response.body?.string()!!)!!
                    else ApiResult().apply { ok = false;error = ErrorInfo("request_error", "网络错误") }
                }
        } catch (t: Throwable){
            request.error("post request error", t)
            ApiResult().apply { ok = false;error = ErrorInfo("network_error", "请求异常") }
        }
    }
    // A second alive check drops the result if the context died while the call was blocking.
    return if(alive) result else null
}
