/*
 * Runs one blocking HTTP call for an ApiRequest and turns the reply into an ApiResult.
 * netAlsoRequest checks the PoolContext's alive flag before and after the call and picks GET or
 * POST by method. Both helpers build the URL with buildUrl, execute on the request's client, log,
 * and parse the JSON body with ApiResult.jsonParser; non-2xx replies and thrown errors become
 * results with ok false.
 */
package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

internal fun netAlsoRequest(context: PoolContext<*>, request: ApiRequest): ApiResult? {
    // Null means the context is gone, and the callback is then skipped; a context that dies
    // mid-call also yields null although the request already ran.
    return if (!context.alive) {
        null
    } else {
        // Every method other than GET is sent as a POST.
        val result = if (request.method == Method.GET) {
            getRequestResult(request)
        } else {
            postRequestResult(request)
        }
        if (context.alive) {
            result
        } else {
            null
        }
    }
}

private fun getRequestResult(request: ApiRequest): ApiResult {
    try {
        val builder = Request.Builder()
        builder.url(buildUrl(request))
        val req = builder.build()
        // execute blocks the calling thread until the reply arrives.
        val response = request.requestClient.newCall(req).execute()
        request.info("get request finish, $req -> $response")
        if (!response.isSuccessful) {
            response.close()
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "无法访问服务") }
        }
        if (!response.isSuccessful) {
            return ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
        }
        // Both !! turn a missing body or a JSON null into an exception, which the catch maps to a
        // failed result.
        return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.charStream().readText())!!
    } catch (t: Throwable) {
        request.error("get request error", t)
        return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
    }
}

private fun postRequestResult(request: ApiRequest): ApiResult {
    try {
        // With a body: multipart, body as part "file" plus params; otherwise a urlencoded form of
        // params, empty when params is null.
        val requestBody = if (request.body != null) {
            MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { (k, v) -> addFormDataPart(k, v) }
            }.build()
        } else {
            val formBuilder = FormBody.Builder()
            request.params?.forEach { (k, v) ->
                formBuilder.add(k, v)
            }
            formBuilder.build()
        }
        val builder = Request.Builder().apply {
            post(requestBody)
            url(buildUrl(request))
        }
        val req = builder.build()
        val response = request.requestClient.newCall(req).execute()
        request.info("post request finish, $req -> $response")
        if (!response.isSuccessful) {
            response.close()
            return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "无法访问服务") }
        }
        if (!response.isSuccessful) {
            return ApiResult().apply { ok = false; error = ErrorInfo("request_error", "网络错误") }
        }
        return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.charStream().readText())!!
    } catch (t: Throwable) {
        request.error("post request error", t)
        return ApiResult().apply { ok = false; error = ErrorInfo("network_error", "请求异常") }
    }
}
