package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class ApiRequestCall internal constructor(
    private val request: ApiRequest,
    private val poolContext: PoolContext<*>
) {

    /**
     * Returns null if the context is not alive before or after the request, so results for a
     * released context are dropped. Otherwise it never throws: every failure becomes an ApiResult
     * with ok = false.
     */
    fun execute(): ApiResult? {
        if (!poolContext.alive) return null
        val result = if (request.method == Method.GET) getRequest() else postRequest()
        // the context may have been released while the request was running
        return if (poolContext.alive) result else null
    }

    /**
     * A failure while building the URL returns an error result before any network call is made.
     */
    private fun getRequest(): ApiResult {
        val req = try {
            Request.Builder()
                .url(buildUrl(request))
                .build()
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        try {
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.debug("get request finish, $req -> $response")
            // A non-2xx status returns an error result without reading the body.
            return if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            } else if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            } else {
                // A body that fails to decode as ApiResult is caught below and reported as
                // network_error.
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            }
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }

    }

    private fun postRequest(): ApiResult {
        val req = try {
            // With a body, the request is multipart: the body goes in as part "file", then params
            // are added as form fields. Without a body, params are URL-encoded, and null params
            // give an empty form.
            val body: RequestBody = if(request.body!=null){
                val builder = MultipartBody.Builder()
                builder.setType(MultipartBody.FORM)
                builder.addFormDataPart("file", "file", request.body!!)
                request.params?.forEach {
                    builder.addFormDataPart(it.key, it.value)
                }
                builder.build()
            }else {
                val formBuilder = FormBody.Builder()
                request.params?.forEach {
                    formBuilder.add(it.key, it.value)
                }
                formBuilder.build()
            }
            Request.Builder().apply {
                post(body)
            }.url(buildUrl(request)).build()
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        try {
            val call = request.requestClient.newCall(req)
            val response = call.execute()
            request.debug("post request finish, $req -> $response")
            return if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "无法访问服务")
                }
            } else if (!response.isSuccessful) {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            } else {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
            }
        } catch (e: Throwable) {
            request.error("post request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }


}
