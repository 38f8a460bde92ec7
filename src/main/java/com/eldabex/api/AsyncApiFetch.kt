/*
 * Sends one ApiRequest through its own OkHttp client on the calling thread and turns the outcome
 * into an ApiResult. fetch checks that the PoolContext is alive, sends GET requests through
 * getRequest and every other method through postRequest, then checks liveness again so a result is
 * dropped if the context died meanwhile. Both paths build the OkHttp Request, create the call,
 * execute it and parse the JSON body with ApiResult.jsonParser. A throw at any stage becomes a
 * logged network_error via requestFailed, and an unsuccessful status becomes a failure result
 * rather than an exception.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

internal class AsyncApiFetch(
    private val context: PoolContext<*>,
    private val request: ApiRequest,
) {

    /**
     * Returns null only when the context is not alive before or after the call; otherwise it
     * returns a non-null ApiResult, because both request paths catch every Throwable.
     */
    fun fetch(): ApiResult? {
        if (!context.alive) return null
        val result = if (request.method == Method.GET) {
            getRequest()
        } else {
            postRequest()
        }
        // the context may have died while the request was running
        if (!context.alive) return null
        return result
    }

    private fun getRequest(): ApiResult {
        // Each stage is wrapped on its own, so a bad URL or a client error returns early with a
        // logged failure instead of propagating.
        val okRequest = try {
            Request.Builder().run {
                url(buildUrl(request))
                build()
            }
        } catch (err: Throwable) {
            return requestFailed(err, "get request error")
        }
        val okCall = try {
            request.requestClient.newCall(okRequest)
        } catch (err: Throwable) {
            return requestFailed(err, "get request error")
        }
        return try {
            // execute blocks the calling thread until the response arrives or fails.
            val okResponse = okCall.execute()
            request.debug("get request finish, $okRequest -> $okResponse")
            if (!okResponse.isSuccessful) {
                // The body is not read on this path, so closing the response releases its
                // connection.
                okResponse.close()
                failure("network_error", "无法访问服务")
            } else if (!okResponse.isSuccessful) {
                failure("request_error", "网络错误")
            } else {
                // A null body or a JSON null makes the !! throw, which the catch below turns into
                // a network_error failure.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(okResponse.body?.string())!!
            }
        } catch (err: Throwable) {
            requestFailed(err, "get request error")
        }
    }

    private fun postRequest(): ApiResult {
        val formBody = request.body
        val formData = try {
            when {
                // With a body, the request is multipart: the body goes under part name "file" with
                // filename "file", and each param becomes an extra form field. Without a body,
                // params are sent URL-encoded, and a null params map yields an empty form.
                formBody != null -> {
                    val builder = MultipartBody.Builder().apply {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", formBody)
                        val param = request.params
                        if (param != null) {
                            for ((key, value) in param) addFormDataPart(key, value)
                        }
                    }
                    builder.build()
                }
                else -> {
                    val builder = FormBody.Builder()
                    val param = request.params
                    if (param != null) {
                        for ((key, value) in param) {
                            builder.add(key, value)
                        }
                    }
                    builder.build()
                }
            }
        } catch (err: Throwable) {
            return requestFailed(err, "post request error")
        }
        val okRequest = try {
            Request.Builder().run {
                // build throws if no URL has been set; here buildUrl supplies one, and any throw
                // from either call is caught below.
                post(formData)
                url(buildUrl(request))
                build()
            }
        } catch (err: Throwable) {
            return requestFailed(err, "post request error")
        }
        val okCall = try {
            request.requestClient.newCall(okRequest)
        } catch (err: Throwable) {
            return requestFailed(err, "post request error")
        }
        return try {
            val okResponse = okCall.execute()
            request.debug("post request finish, $okRequest -> $okResponse")
            if (!okResponse.isSuccessful) {
                okResponse.close()
                failure("network_error", "无法访问服务")
            } else if (!okResponse.isSuccessful) {
                failure("request_error", "网络错误")
            } else {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(okResponse.body?.string())!!
            }
        } catch (err: Throwable) {
            requestFailed(err, "post request error")
        }
    }

    /**
     * Logs the cause through the request's logger and hides it behind a generic network_error
     * result.
     */
    private fun requestFailed(err: Throwable, message: String): ApiResult {
        request.error(message, err)
        return failure("network_error", "请求异常")
    }

    /**
     * Builds an ApiResult with ok set to false and the given error type and message attached.
     */
    private fun failure(type: String, message: String): ApiResult {
        val response = ApiResult()
        response.ok = false
        response.error = ErrorInfo(type, message)
        return response
    }

}
