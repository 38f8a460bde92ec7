/*
 * Carries out an account request tied to WeChat through the same flow: a blocking OkHttp call on
 * Pool.NET, decoding into AccountResponse, storing the user when the reply is ok, then notifying
 * the caller. Unlike the general variant, caller is required here, though its callback may still
 * be null. Results produced after poolContext stops being alive are discarded before any state
 * changes. Network and decoding problems come back as failed ApiResult values, while errors in the
 * update or callback step are only printed.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class UpdateByWechatCoroutine(
        private val poolContext: PoolContext<*>,
        private val request: ApiRequest,
        private val accountManager: AccountManager,
        private val caller: Caller
) {

    /**
     * Whatever doRequest returns is passed on as is, so a failed ApiResult still reaches the
     * callback; only a dead context suppresses it.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = withContext(Pool.NET) {
            // Avoids starting the request once the pool context has already gone.
            if (!poolContext.alive) {
                return@withContext null
            }
            val response = doRequest(request)
            // the pool context may have been closed while the request was running
            if (!poolContext.alive) {
                return@withContext null
            }
            response
        }
        if (result == null) {
            return
        }
        // A null user on an ok reply makes the !! throw inside this try, so the account stays
        // unchanged and no callback fires.
        try {
            poolContext.get() as Context?
            if (result.ok && result is AccountResponse) {
                val user = result.user!!
                accountManager.updateAccountInfo(user = user)
            }
            // The callback receives failed results too, with ok = false and an ErrorInfo set.
            caller.callback?.invoke(result)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * GET selects getRequest; all other methods build a request body.
     */
    private fun doRequest(req: ApiRequest): ApiResult {
        return if (req.method == Method.GET) getRequest(req) else postRequest(req)
    }

    /**
     * The URL comes solely from buildUrl and nothing is sent in a body; 2xx goes to parse, other
     * statuses close the response and return network_error.
     */
    private fun getRequest(req: ApiRequest): ApiResult {
        var result: ApiResult
        try {
            val request = Request.Builder()
                    .url(req.buildUrl())
                    .build()
            val call = req.requestClient.newCall(request)
            val response = call.execute()
            req.debug("get request finish, $request -> $response")
            if (response.isSuccessful) {
                result = if (response.isSuccessful) {
                    parse(response)
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // The unread body is released here; on the 2xx path parse reads it and string()
                // closes it.
                response.close()
                result = ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also covers failures thrown by parse, not only I/O errors.
            result = fail(req, "get request error", e)
        }
        return result
    }

    private fun postRequest(req: ApiRequest): ApiResult {
        var result: ApiResult
        try {
            var body: RequestBody
            // req.body becomes a multipart part with field and filename both "file"; each param is
            // then appended as a plain form field after it.
            if (req.body != null) {
                val multipart = MultipartBody.Builder()
                multipart.setType(MultipartBody.FORM)
                multipart.addFormDataPart("file", "file", req.body!!)
                req.params?.forEach { (name, value) ->
                    multipart.addFormDataPart(name, value)
                }
                body = multipart.build()
            } else {
                // Lacking a file body, params are URL-encoded; with no params the POST carries an
                // empty form.
                val form = FormBody.Builder()
                req.params?.let {
                    it.forEach { (name, value) ->
                        form.add(name, value)
                    }
                }
                body = form.build()
            }
            val request = Request.Builder()
                    .post(body)
                    .url(req.buildUrl())
                    .build()
            val call = req.requestClient.newCall(request)
            val response = call.execute()
            req.debug("post request finish, $request -> $response")
            // A non-2xx status closes the response and yields network_error; a 2xx status is
            // decoded.
            result = if (!response.isSuccessful) {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            } else {
                if (response.isSuccessful) {
                    parse(response)
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            }
        } catch (e: Throwable) {
            result = fail(req, "post request error", e)
        }
        return result
    }

    /**
     * The shared jsonParser adapter always targets AccountResponse, so ok results here can pass
     * invoke's type check and trigger the account update.
     */
    private fun parse(resp: Response): ApiResult {
        val adapter = ApiResult.jsonParser.adapter(AccountResponse::class.java)
        val result: ApiResult = adapter.fromJson(resp.body?.string()!!)!!
        return result
    }

    /**
     * Records the throwable through req's logger under tag, then reports network_error with a
     * message different from the non-2xx case.
     */
    private fun fail(req: ApiRequest, tag: String, e: Throwable): ApiResult {
        req.error(tag, e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }
}
