/*
 * Performs a login request and applies its outcome to the account state. The network path matches
 * MigrateTask's: GET or POST, JSON parsing on 2xx, and failed results for bad statuses or
 * exceptions. Here, though, success bodies are parsed as AccountResponse. Back on the caller's
 * dispatcher, a successful AccountResponse has its token and user stored in AccountManager before
 * the callback runs. A failure with no callback instead shows a short toast, if the Android
 * context still exists. A dead pool context yields no result, so nothing is stored, shown or
 * called back.
 */
package app.account2

import kotlinx.coroutines.withContext

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import android.widget.Toast
import com.eldabex.api.AccountResponse
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * caller itself is non-null here, but its callback may be null, and that decides whether a failure
 * is reported by toast.
 */
class WechatLoginTask(
    val context: PoolContext<*>,
    val request: ApiRequest,
    val accountManager: AccountManager,
    val caller: Caller
)

suspend fun WechatLoginTask.invoke() {
    val result: ApiResult? = withContext(Pool.NET) {
        if (!context.alive) return@withContext null
        val result = try {
            val response = when (request.method) {
                Method.GET -> {
                    val httpUrl = buildUrl(request)
                    val httpRequest = Request.Builder()
                        .url(httpUrl)
                        .build()
                    val call = request.requestClient.newCall(httpRequest)
                    val response = call.execute()
                    request.debug("get request finish, $httpRequest -> $response")
                    if (!response.isSuccessful) {
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    } else if (response.isSuccessful) {
                        // Success bodies are parsed as AccountResponse; since this value becomes
                        // the block's ApiResult? result, the compiler requires AccountResponse to
                        // be assignable to ApiResult.
                        val adapter = ApiResult.jsonParser.adapter(AccountResponse::class.java)
                        adapter.fromJson(response.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
                else -> {
                    val requestBody = if (request.body != null) {
                        val mpBuilder = MultipartBody.Builder()
                        mpBuilder.setType(MultipartBody.FORM)
                        // Multipart when a file body is present, with params as extra text parts;
                        // otherwise a URL-encoded form of the params.
                        mpBuilder.addFormDataPart("file", "file", request.body!!)
                        request.params?.forEach { (name, value) ->
                            mpBuilder.addFormDataPart(name, value)
                        }
                        mpBuilder.build()
                    } else {
                        val formBuilder = FormBody.Builder()
                        request.params?.forEach { (name, value) ->
                            formBuilder.add(name, value)
                        }
                        formBuilder.build()
                    }
                    val httpRequest = Request.Builder()
                        .post(requestBody)
                        .url(buildUrl(request))
                        .build()
                    val call = request.requestClient.newCall(httpRequest)
                    val response = call.execute()
                    request.debug("post request finish, $httpRequest -> $response")
                    if (!response.isSuccessful) {
                        response.close()
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "无法访问服务")
                        }
                    } else if (response.isSuccessful) {
                        val adapter = ApiResult.jsonParser.adapter(AccountResponse::class.java)
                        adapter.fromJson(response.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                }
            }
            response
        } catch (t: Throwable) {
            // Any thrown error, including a null body or JSON null hitting the !! above, is logged
            // and becomes a failed result with code network_error.
            request.error(if (request.method == Method.GET) "get request error" else "post request error", t)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        // the pool context may have died while the request was running
        if (!context.alive) return@withContext null
        result
    }
    if (result != null)
        try {
            // The pool context is cast to an Android Context; when it yields null the toast below
            // is skipped.
            val androidContext = context.get() as Context?
            if (!result.ok) {
                // only show a toast when no callback handles the failure
                if (caller.callback == null && androidContext != null) {
                    // The message is a fixed prefix plus the error's desc; with no error info the
                    // template renders the text "null".
                    Toast.makeText(
                        androidContext,
                        "微信登录失败，${result.error?.desc}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                (result as? AccountResponse)?.let {
                    val token = it.token
                    // A success response without a user throws here; the catch below prints it and
                    // the callback is then not invoked.
                    val user = it.user!!
                    // Account info is stored before the callback fires, so the callback observes
                    // the updated account.
                    accountManager.updateAccountInfo(token, user)
                }
            }
            // The callback receives both successes and failures, so a toast and a callback never
            // both report the same failure.
            caller.callback?.invoke(result)
        } catch (e: Exception) {
            // Exceptions from the toast, the account update or the callback are printed and
            // swallowed.
            e.printStackTrace()
        }
}
