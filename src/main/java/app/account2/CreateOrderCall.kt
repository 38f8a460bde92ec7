/*
 * Runs one API request off the calling thread, parses a successful reply as CreateOrderResponse
 * and hands the result to the caller's callback back on the coroutine's original dispatcher. run()
 * moves the blocking work to Pool.NET, where ExecuteRequest checks context.alive and
 * performRequest picks the GET or POST path. Every failure becomes an ApiResult with ok false and
 * an ErrorInfo code instead of an exception: building the body or request, a non-success status,
 * or any throwable while executing or parsing. The callback only sees non-null results, and its
 * exceptions are printed, not rethrown.
 */
package app.account2

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import android.content.Context

import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.CreateOrderResponse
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

internal class CreateOrderCall(val context: PoolContext<Context>, val req: ApiRequest, val caller: Caller) {
    suspend fun run() {
        val result = withContext(Pool.NET) {
            ExecuteRequest().runAsync()
        }
        // A null result means the context was not alive before or after the request, so the
        // callback is skipped.
        if (result != null) {
            try {
                val context = context.get()
                caller.callback?.invoke(result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class ExecuteRequest {
        fun runAsync(): ApiResult? {
            // Checked twice: this skips the network call if the context is already dead, and the
            // check below discards the result if the context died while the blocking request ran.
            if (!context.alive) return null
            val result = performRequest(req)
            return if (context.alive) result else null
        }
    }

    private fun performRequest(req: ApiRequest): ApiResult {
        // Every method other than GET is sent as POST with a form body.
        return if (req.method == Method.GET) {
            performGetRequest(req)
        } else {
            performPostRequest(req)
        }
    }

    /** 发起 post 请求 */
    private fun performPostRequest(req: ApiRequest): ApiResult {
        // A failure while building the body returns a network_error result early, before any
        // Request is built.
        val requestBody = try {
            buildPostBody(req)
        } catch (e: Throwable) {
            req.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

        val request = try {
            Request.Builder().post(requestBody).url(buildUrl(req)).build()
        } catch (e: Throwable) {
            req.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

        val result = try {
            // execute() blocks until the reply arrives, which is why run() calls this on Pool.NET.
            val response = req.requestClient.newCall(request).execute()

            req.debug("post request finish, ${request} -> ${response}")

            if (response.isSuccessful) {
                // 解析前再次确认响应成功
                if (response.isSuccessful) {
                    val resultAdapter = ApiResult.jsonParser.adapter(CreateOrderResponse::class.java)
                    // A missing body or a null parse result throws, and the catch below turns that
                    // into a network_error result.
                    val adapterResult = resultAdapter.fromJson(response.body?.string()!!)!!
                    adapterResult
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                // On a non-success status the body is not read; the response is closed and a
                // network_error result is returned.
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            // I/O failures and parse failures both land here, so they map to the same
            // network_error code.
            req.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        return result
    }

    /** 有 body 时以 multipart 表单上传，否则以普通表单提交参数 */
    private fun buildPostBody(req: ApiRequest): RequestBody {
        // With a body, this builds a multipart form: the body goes in a part named file with
        // filename file, then each param follows as a text part; for example, a body plus params
        // {a=1} yields the parts file and a.
        req.body?.let {
            val multiPart = MultipartBody.Builder()
            multiPart.setType(MultipartBody.FORM)
            multiPart.addFormDataPart("file", "file", it)
            req.params?.forEach { (k, v) -> multiPart.addFormDataPart(k, v) }
            return multiPart.build()
        }

        // Without a body, params are URL-encoded; null params give an empty form.
        val urlencoded = FormBody.Builder()
        req.params?.forEach { (k, v) -> urlencoded.add(k, v) }
        return urlencoded.build()
    }

    private fun performGetRequest(req: ApiRequest): ApiResult {
        val request = try {
            // Building the URL can throw, which returns a network_error result before any call.
            Request.Builder().url(buildUrl(req)).build()
        } catch (e: Throwable) {
            req.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

        val result = try {
            val response = req.requestClient.newCall(request).execute()
            req.debug("get request finish, ${request} -> ${response}")

            if (response.isSuccessful) {
                // 解析前再次确认响应成功
                if (response.isSuccessful) {
                    // GET replies are parsed with the same CreateOrderResponse adapter as POST
                    // replies.
                    val resultAdapter = ApiResult.jsonParser.adapter(CreateOrderResponse::class.java)
                    val adapterResult = resultAdapter.fromJson(response.body?.string()!!)!!
                    adapterResult
                } else {
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("request_error", "网络错误")
                    }
                }
            } else {
                response.close()
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            }
        } catch (e: Throwable) {
            req.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        return result
    }
}
