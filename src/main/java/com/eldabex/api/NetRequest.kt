/*
 * Sends an ApiRequest through its own OkHttp client and turns the reply into an ApiResult, in two
 * variants with the same flow. GET targets the URL from buildUrl; anything else is sent as a POST,
 * using multipart when a body is attached and a url-encoded form otherwise. Both map non-2xx
 * statuses and any thrown error to a failed ApiResult carrying an ErrorInfo code, and parse a
 * successful body as JSON through ApiResult.jsonParser. Both return null when the context is
 * already dead on entry; netRequest also keeps the raw JSON text and builds the POST in a separate
 * step from sending it.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.Call
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * 直接连接服务器
 * */
internal suspend fun fetchNetResult(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    // The context is checked only here, so a context that dies during the call still gets a
    // result; asyncApiNet checks it again after the call.
    if (!context.alive) return null
    return if (request.method == Method.GET) {
        try {

            val httpReq = Request.Builder()
                .url(buildUrl(request)).build()

            val call = request.requestClient.newCall(httpReq)
            // execute blocks the calling thread until the response headers arrive, which is why
            // asyncApiNet runs this on Pool.NET.
            val response = call.execute()

            request.debug("get request finish, $httpReq -> $response")

            // Any status outside 200-299, such as 404 or 500, becomes a network_error result; the
            // response is closed because its body is never read.
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("request_error", "网络错误")
                }
            }
            // string() reads and closes the whole body; a body that fails to parse, or parses to
            // null, throws here and ends in the catch below.
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
        } catch (any: Throwable) {
            // Catching Throwable maps connection failures, timeouts, bad URLs and parse errors to
            // the same network_error result, so callers cannot tell them apart.
            request.error("get request error", any)
            ApiResult().apply {
                ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    } else {
        try {
            // With a body, the request is multipart/form-data: the body goes in a part named file
            // with filename file, and each param follows as a text part. Without a body, the
            // params are url-encoded, and a null params map gives an empty form.
            val body = if (request.body != null) {
                val second = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "file", request.body!!)
                request.params?.forEach {
                    second.addFormDataPart(it.key, it.value)
                }
                second.build()
            } else {
                val builder = FormBody.Builder()
                request.params?.forEach {
                    builder.add(it.key, it.value)
                }
                builder.build()
            }

            val httpReq: Request = Request.Builder()
                .post(body)
                .url(buildUrl(request)).build()

            val call: Call = request.requestClient.newCall(httpReq)
            val response: Response = call.execute()

            request.debug("post request finish, $httpReq -> $response")

            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("network_error", "无法访问服务")
                }
            }
            if (!response.isSuccessful) {
                return ApiResult().apply {
                    ok = false
                    this.error = ErrorInfo("request_error", "网络错误")
                }
            }
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
        } catch (any: Throwable) {
            request.error("post request error", any)
            ApiResult().apply {
                ok = false
                this.error = ErrorInfo("network_error", "请求异常")
            }
        }
    }
}

/**
 * Follows the same flow as fetchNetResult, but handles a missing response body without throwing
 * and stores the parsed text in rawJson.
 */
internal suspend fun netRequest(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    if (!context.alive) {
        return null
    }

    val url: String

    if (request.method == Method.GET) {
        //GET请求
        val getRequest: Request
        val response: Response

        try {
            url = buildUrl(request)
            getRequest = Request.Builder().url(url).build()
            response = request.requestClient.newCall(getRequest).execute()
            request.debug("get request finish, $getRequest -> $response")

            // Example: a 503 reply returns network_error here, and only 2xx replies reach the
            // parsing block below.
            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo ("network_error", "无法访问服务")
                }
            }

            if (response.isSuccessful) {
                val bodyString: String

                val responseBody: ResponseBody? = response.body

                // A null body gives a request_error result instead of an exception, so it is
                // reported apart from the catch-all network_error.
                if (responseBody != null) {
                    bodyString = responseBody.string()

                } else {
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo ("request_error", "网络错误")
                    }
                }

                val result = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString)!!
                // rawJson holds the exact text that was parsed, so callers can read it again
                // alongside the mapped fields.
                result.rawJson = bodyString

                return result
            }
        } catch (t: Throwable) {
            request.error("get request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo ("network_error", "请求异常")
            }
        }
    } else {
        //POST请求

        val httpRequest: Request
        val postBody: RequestBody
        try {
            // Building the body and URL in their own try means a failure here returns before any
            // connection is opened.
            if (request.body != null) {

                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart("file", "file", request.body!!)

                request.params?.apply {
                    this.forEach {
                        builder.addFormDataPart(it.key, it.value)
                    }
                }

                postBody = builder.build()

            } else {
                val formBuilder: FormBody.Builder? = FormBody.Builder()
                // The elvis to emptyMap lets a null params map give an empty form body instead of
                // failing.
                for ((key, value) in request.params ?: emptyMap()) {
                    formBuilder!!.add(key, value)
                }

                postBody = formBuilder!!.build()
            }

            httpRequest = Request.Builder().post(postBody).url(buildUrl(request)).build()
        } catch (t: Throwable) {
            request.error("post request error", t)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo ("network_error", "请求异常")
            }
        }

        val response: Response
        try {
            // A second try covers execution and parsing, so network and JSON failures both give
            // the same network_error result.
            response = request.requestClient.newCall(httpRequest).execute()
            request.debug("post request finish, $httpRequest -> $response")

            if (!response.isSuccessful) {
                response.close()
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo ("network_error", "无法访问服务")
                }
            }

            if (response.isSuccessful) {
                val bodyString: String

                val responseBody: ResponseBody? = response.body

                if (responseBody != null) {
                    bodyString = responseBody.string()
                } else {
                    return ApiResult().apply {
                        ok = false
                        error = ErrorInfo ("request_error", "网络错误")
                    }
                }

                val result = ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(bodyString)!!
                result.rawJson = bodyString

                return result
            }
        } catch (t: Throwable) {
            request.error("post request error", t)

            return ApiResult().apply {
                ok = false
                error = ErrorInfo ("network_error", "请求异常")
            }
        }
    }

    return null
}
