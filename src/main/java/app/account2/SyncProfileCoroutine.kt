/*
 * Performs a profile-sync API call on the Pool.NET dispatcher and passes the parsed result to the
 * caller's callback. It also marks the profile as filled when a successful membership response
 * carries profile extra data. A null result means the pool context was not alive, so neither the
 * state change nor the callback happens.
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

internal suspend fun AccountManager.syncProfileCoroutine(poolContext: PoolContext<*>, request: ApiRequest, caller: Caller?) {
    // execute() blocks its thread, so the request runs inside withContext(Pool.NET), and the code
    // below resumes on the caller's dispatcher.
    val result = withContext(Pool.NET) { poolContext.syncProfileRequest(request) }
    if(result != null){
        try{
            val context = poolContext.get() as Context?
            if(result.ok && result is MembershipResponse){
                // markProfileFilled runs only when profile.extra is non-null; an ok response
                // without it still reaches the callback unchanged.
                result.profile?.extra?.let {
                    markProfileFilled()
                }
            }
            // Failed results with ok = false are delivered too, so callbacks must check ok and
            // error; exceptions from the callback are caught and printed, not rethrown.
            caller?.callback?.invoke(result)
        }catch (e: Exception){ e.printStackTrace() }
    }
}
// Returns null when the pool context is no longer alive before or after the request.
private suspend fun PoolContext<*>.syncProfileRequest(request: ApiRequest): ApiResult? {
    if(!alive) return null
    val result = if(request.method == Method.GET) {
        try {
            val httpRequest = Request.Builder().url(request.buildUrl()).build()
            request.requestClient.newCall(httpRequest).execute().let { response ->
                request.debug("get request finish, $httpRequest -> $response")
                // A non-2xx status yields a failed network_error result; a 2xx body is parsed as
                // MembershipResponse, and a missing body or null parse throws through !! into the
                // catch below.
                if(!response.isSuccessful) ApiResult().apply { response.close(); ok = false;error = ErrorInfo("network_error", "无法访问服务") }
                else if(response.isSuccessful) ApiResult.jsonParser.adapter(MembershipResponse::class.java).fromJson(response.body?.string()!!)!!
                else ApiResult().apply { ok = false;error = ErrorInfo("request_error", "网络错误") }
            }
        } catch (t: Throwable){
            // Every throwable, including IO and parse failures, becomes a failed result instead of
            // propagating.
            request.error("get request error", t)
            ApiResult().apply { ok = false;error = ErrorInfo("network_error", "请求异常") }
        }
    }else{
        try {
            // With a body, a multipart form is sent with the body as part file and each param as a
            // text part; otherwise params go as a url-encoded form, empty when params is null.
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
    // alive is checked again after the blocking call, so a context that died mid-request gets
    // null.
    return if(alive) result else null
}
