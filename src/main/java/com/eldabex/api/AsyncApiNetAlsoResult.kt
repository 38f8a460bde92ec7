/*
 * Performs one ApiRequest synchronously with the request's own OkHttp client and turns the reply
 * into an ApiResult. invokeSuspend sends a GET when request.method is GET and a POST for every
 * other method. It checks poolContext.alive before and after the call, so a dead context yields
 * null rather than a result. On an HTTP success both request paths return the ApiResult parsed
 * from the body. Otherwise they return a failed ApiResult that carries an ErrorInfo, so callers
 * never see an exception.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class AsyncApiNetAlsoResult internal constructor(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest
) {
    suspend fun invokeSuspend(): ApiResult? {
        // Checked before sending, so no network call is made for a context that is no longer
        // alive.
        if (!poolContext.alive) {
            return null
        }

        val result = when (request.method) {
            Method.GET -> getRequest(request)
            else -> postRequest(request)
        }

        // Checked again because the context may have died while the blocking call ran, and in that
        // case the finished result is discarded.
        return if (poolContext.alive) {
            result
        } else {
            null
        }
    }

    /**
     * Builds the failure value that both request paths return, with ok set to false and error set
     * to the given ErrorInfo.
     */
    private fun failedResult(error: ErrorInfo): ApiResult {
        return ApiResult().apply {
            ok = false
            this.error = error
        }
    }

    private fun getRequest(request: ApiRequest): ApiResult {
        try {
            val okRequest: Request = Request.Builder()
                .url(buildUrl(request))
                .build()

            val okResponse = request
                .requestClient
                .newCall(okRequest)
                .execute()

            request.debug("get request finish, $okRequest -> $okResponse")

            // The OkHttp response is failed
            if (!okResponse.isSuccessful) {
                // A non-success status means the body will not be read, so the response is closed
                // here before returning.
                okResponse.close()
                return failedResult(ErrorInfo("network_error", "无法访问服务"))
            }

            // The connecting is successful, so we just get the string body from the response
            val body = okResponse.body

            // Build the bean from the OkHttp response body
            return if (okResponse.isSuccessful) {
                // Parses the whole body text as JSON into ApiResult with the shared adapter. A
                // missing body or a null parse fails a !! assertion, and the catch below turns
                // that into a failed result.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!.string())!!
            }
            else {
                failedResult(ErrorInfo("request_error", "网络错误"))
            }
        }
        // Also, the connecting is failed
        catch (throwable: Throwable) {
            // Any throwable, including I/O errors and parse failures, is logged through the
            // request and mapped to a network_error result.
            request.error("get request error", throwable)

            return failedResult(ErrorInfo("network_error", "请求异常"))
        }
    }

    private fun postRequest(request: ApiRequest): ApiResult {
        try {
            // The request body
            val requestBody: RequestBody
            val bodySource = request.body

            // This request can upload file
            if (bodySource != null) {
                // The multipart body builder
                val multipartBuilder = MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    // A non-null body is sent as a multipart form part named file with the
                    // filename file, and the params follow as plain text fields.
                    addFormDataPart("file", "file", bodySource)

                    // With additional params
                    request.params?.let { params ->
                        for ((name, value: String) in params) {
                            addFormDataPart(name, value)
                        }
                    }
                }

                requestBody = multipartBuilder.build()
            }
            // Form-url-encoded
            else {
                // With no body, the params are sent as a url-encoded form, and null params give an
                // empty form.
                val formBuilder = FormBody.Builder()

                request.params?.forEach {
                    val (name, value) = it

                    formBuilder.add(name, value)
                }

                requestBody = formBuilder.build()
            }

            val okRequest = Request.Builder().run {
                post(requestBody)

                url(buildUrl(request))

                build()
            }

            val okResponse = request
                .requestClient
                .newCall(okRequest)
                .execute()

            request.debug("post request finish, $okRequest -> $okResponse")

            // The OkHttp response is failed
            if (!okResponse.isSuccessful) {
                okResponse.close()
                return failedResult(ErrorInfo("network_error", "无法访问服务"))
            }

            // The connecting is successful, so we just get the string body from the response
            val body = okResponse.body

            // Build the bean from the okhttp response body
            return if (okResponse.isSuccessful) {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(body!!.string())!!
            }
            else {
                failedResult(ErrorInfo("request_error", "网络错误"))
            }
        }
        // Also, the connecting is failed
        catch (throwable: Throwable) {
            request.error("post request error", throwable)

            return failedResult(ErrorInfo("network_error", "请求异常"))
        }
    }
}
