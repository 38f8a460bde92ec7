/*
 * Performs the blocking HTTP call behind ApiCallbackLambda in a single step that never suspends.
 * The step checks that the outer pool context is alive, then sends the outer request as a GET or a
 * POST. It returns the parsed ApiResult, or null once the context has died. getRequest and
 * postRequest build an OkHttp Request from the request's url, params and optional file body, and
 * execute it synchronously. Every outcome becomes an ApiResult: the JSON body on success, and a
 * failed result carrying an ErrorInfo on a non-2xx status or any throwable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Arity 2, as a (scope, continuation) function whose value goes back to the withContext call that
 * runs it.
 */
class ApiRequestLambda(
    val outer: ApiCallbackLambda,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<ApiResult?>, Any?> {
    var scope: CoroutineScope? = null
    /**
     * Only label 0 exists, because the step returns its value directly.
     */
    var label: Int = 0

    public override fun invokeSuspend(empty: Result<Any?>): Any? = when (label) {
        0 -> {
            empty.getOrThrow()
            // Alive is checked before and after the request, so a context that dies during the
            // call yields null rather than a result.
            if (!outer.poolContext.alive) null else {
                // Every method other than GET goes through postRequest.
                val result = when (outer.request.method) {
                    // A GET sends no body; its url comes from buildUrl on the request.
                    Method.GET -> outer.request.getRequest()
                    else -> outer.request.postRequest()
                }
                // takeIf drops the result when the context died while the call was blocking, for
                // example when a page closed during a slow request.
                result.takeIf { outer.poolContext.alive }
            }
        }
        else -> error("call to 'resume' before 'invoke' with coroutine")
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<ApiResult?>): Any? =
        (create(scope, completion) as ApiRequestLambda).invokeSuspend(Result.success(Unit))

    /**
     * ok is false and ErrorInfo takes the code as its type and the message as its desc; nextUrl
     * and rawJson stay null.
     */
    private fun withErrorApiResult(code: String, message: String): ApiResult =
        ApiResult().apply {
            ok = false
            error = ErrorInfo(code, message)
        }

    /**
     * Any throwable is logged and reported as the same generic network_error, whatever its cause.
     */
    private fun ApiRequest.requestError(tag: String, th: Throwable): ApiResult {
        // Logs the tag together with the throwable before the failed result is built.
        error(tag, th)
        return withErrorApiResult("network_error", "请求异常")
    }

    /**
     * Runs on the calling thread, which is a Pool.NET thread when reached through
     * ApiCallbackLambda.
     */
    private fun ApiRequest.getRequest(): ApiResult {
        return try {
            val request = Request.Builder()
                .url(buildUrl())
                .build()
            // The call goes through the request's own requestClient.
            val call = requestClient.newCall(request)
            // execute blocks the calling thread until the response arrives or fails.
            val response = call.execute()
            // Logs both the built request and the response.
            debug("get request finish, $request -> $response")
            // Cases are tried top to bottom. A 2xx response reaches the else branch and is parsed
            // as ApiResult.
            when {
                // A status outside 200..299 becomes a network_error result.
                !response.isSuccessful -> withErrorApiResult("network_error", "无法访问服务").also { response.close() }
                !response.isSuccessful -> withErrorApiResult("request_error", "网络错误")
                else -> {
                    // Reading the body whole closes the response.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            }
        } catch (th: Throwable) {
            // Any throwable from building, executing or parsing ends here, including the
            // NullPointerException from a missing body or a null parse.
            requestError("get request error", th)
        }
    }

    /**
     * The POST counterpart of getRequest, with the same client, logging and outcome mapping; only
     * the body differs.
     */
    private fun ApiRequest.postRequest(): ApiResult {
        return try {
            // A file body is sent as multipart under the part name "file", with params as extra
            // fields; without one, params go as a url-encoded form, which is empty when params is
            // null.
            val requestBody = body
                ?.let { file ->
                    MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", file)
                        .apply { params?.forEach { (k, v) -> addFormDataPart(k, v) } }
                        .build()
                }
                ?: FormBody.Builder()  // 表单数据格式
                    .apply { params?.forEach { (k, v) -> add(k, v) } }
                    .build()
            // The body comes from the file or form choice above, and the url from buildUrl, as in
            // the GET path.
            val request = Request.Builder()
                .post(requestBody)
                .url(buildUrl())
                .build()
            val call = requestClient.newCall(request)
            // Blocks until done; a streamed file body is written out during this call.
            val response = call.execute()
            debug("post request finish, $request -> $response")
            // Same mapping as GET: a non-2xx response is closed and reported as failed, and a 2xx
            // response is parsed.
            when {
                !response.isSuccessful -> withErrorApiResult("network_error", "无法访问服务").also { response.close() }
                !response.isSuccessful -> withErrorApiResult("request_error", "网络错误")
                else -> {
                    // Reading the body whole closes the response.
                    ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
                }
            }
        } catch (th: Throwable) {
            // Same handling as GET, with its own log tag.
            requestError("post request error", th)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Copies share outer, so every run reads the same context and request.
        val lambda = ApiRequestLambda(outer, completion as Continuation<Any?>)
        lambda.scope = value as CoroutineScope?
        return lambda
    }
}
