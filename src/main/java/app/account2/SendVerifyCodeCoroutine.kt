/*
 * Sends an API request on the Pool.NET dispatcher and hands the parsed result to a Caller
 * callback. sendVerifyCode checks poolContext.alive before and after the blocking call to
 * requestResult, so nothing is delivered once the context is gone. requestResult builds either a
 * GET with only a URL, or a POST whose body is multipart when request.body is set and a
 * url-encoded form otherwise. It runs the call synchronously on request.requestClient and parses a
 * successful body into AccountResponse. Failures are not thrown; they come back as an ApiResult
 * with ok false and an ErrorInfo.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import com.eldabex.api.AccountResponse
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Must be called from a coroutine. After withContext returns, the callback runs in the caller's
 * coroutine context, not on Pool.NET.
 */
suspend fun sendVerifyCode(poolContext: PoolContext<*>, request: ApiRequest, callback: Caller)
{
    val result = withContext(Pool.NET){
        var answer: ApiResult? = null
        // When the context is already dead, no network call is made and answer stays null.
        if(poolContext.alive){
            answer = requestResult(request)

            // the result is dropped when the context is gone meanwhile
            if(!poolContext.alive){
                answer = null
            }

        }
        return@withContext answer
    }

    // A null result means one of the two alive checks failed, so the callback is skipped.
    if(result !=null){
        try{
            // The callback runs only if the value from poolContext.get() casts to Context. A
            // failed cast, or any exception thrown by the callback, is caught and its stack trace
            // printed.
            poolContext.get() as Context
            callback.callback?.invoke(result)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}

/**
 * Never returns null, because every Throwable from building, executing or parsing is caught and
 * turned into an error ApiResult.
 */
private fun requestResult(request: ApiRequest):ApiResult
{
    if(request.method == Method.GET)
    {
        return try{

            val httpRequest:  Request = Request.Builder()
                .url(buildUrl(request))
                .build()

            // execute() blocks the current thread, which is why sendVerifyCode calls this inside
            // withContext(Pool.NET).
            val response = request.requestClient.newCall(httpRequest).execute()

            request.info("get request finish, $httpRequest -> $response")

            if( response.isSuccessful)
            {
                if( response.isSuccessful)
                {
                    // The two !! throw if the body or the parsed value is null. That throw lands
                    // in the catch below and yields a network_error result.
                    val account: AccountResponse = ApiResult.jsonParser.adapter(AccountResponse::class.java).fromJson(response.body?.string()!!)!!
                    account
                }
                else
                {
                    val errorResult = ApiResult()
                    errorResult.ok = false
                    errorResult.error = ErrorInfo("request_error", "网络错误")
                    errorResult
                }
            }
            else {

                // isSuccessful is false outside codes 200 to 299. The unread response is closed
                // here to release its connection.
                response.close()
                val errorResult = ApiResult()
                errorResult.ok = false
                errorResult.error = ErrorInfo("network_error", "无法访问服务")
                errorResult
            }

        }catch (e: Throwable){

            // The error is logged through the request object and then turned into a result instead
            // of being rethrown.
            request.error("get request error", e)
            val errorResult = ApiResult()
            errorResult.ok = false
            errorResult.error = ErrorInfo("network_error", "请求异常")
            errorResult

        }
    }
    else{
        return try {
            var body: RequestBody

            // With a body, the request becomes a multipart form. The body goes in a part named
            // "file" with filename "file", and each param becomes an extra text part.
            if(request.body!=null)
            {
                val bodyBuilder = MultipartBody.Builder()
                bodyBuilder.setType(MultipartBody.FORM)
                bodyBuilder.addFormDataPart("file", "file", request.body)
                if(request.params!=null)
                {
                    for((key, value) in request.params.entries)
                    {
                        bodyBuilder.addFormDataPart(key, value)
                    }
                }

                body = bodyBuilder.build();
            }
            else{

                // Without a body, params become url-encoded form fields. Null params give an empty
                // form that is still posted.
                val formBuilder = FormBody.Builder()

                val params = request.params

                if(params != null)
                {
                    for((key, value) in params.entries)
                    {
                        formBuilder.add(key, value)
                    }
                }

                body = formBuilder.build()
            }


            // The POST uses the same buildUrl(request) target as the GET branch.
            val httpRequest: Request = Request.Builder()
                .post(body)
                .url(buildUrl(request))
                .build()

            val response = request.requestClient.newCall(httpRequest).execute()

            request.info("post request finish, $httpRequest -> $response")
                if( response.isSuccessful)
                {
                    if( response.isSuccessful)
                    {
                        val account: AccountResponse = ApiResult.jsonParser.adapter(AccountResponse::class.java).fromJson(response.body?.string()!!)!!
                        account
                    }
                    else
                    {
                        val errorResult = ApiResult()
                        errorResult.ok = false
                        errorResult.error = ErrorInfo("request_error", "网络错误")
                        errorResult
                    }
                }
                else
                {
                    response.close()
                    val errorResult = ApiResult()
                    errorResult.ok = false
                    errorResult.error = ErrorInfo("network_error", "无法访问服务")
                    errorResult
                }
        } catch (e: Throwable) {
            // POST failures map to the same network_error code as GET failures, so callers cannot
            // tell the two paths apart by code.
            request.error("post request error", e)
            val errorResult = ApiResult()
            errorResult.ok = false
            errorResult.error = ErrorInfo("network_error", "请求异常")
            errorResult
        }
    }
}
