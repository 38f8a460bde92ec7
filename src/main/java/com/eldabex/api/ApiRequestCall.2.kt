package com.eldabex.api

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

internal class ApiRequestCall(
  private val context: PoolContext<*>,
  private val apiRequest: ApiRequest
) {
  /**
   * Returns null only when the context is not alive, before or after the call; any other failure
   * becomes an ApiResult with ok = false.
   */
  suspend fun invokeSuspend(): ApiResult? {
    return if (context.alive) {
      val request = apiRequest
      val it = if (request.method == Method.GET) {
        // Any Throwable, including a JSON decode failure or a null body, is turned into a
        // network_error result.
        try {
          val rb = Request.Builder()

          val url = buildUrl(request)
          rb.url(url)

          val rq = rb.build()
          // execute() blocks the current thread; ApiRequestTask runs this call inside Pool.NET.
          val rp = request.requestClient.newCall(rq).execute()
          request.debug("get request finish, $rq -> $rp")
          if (!rp.isSuccessful) {
            ApiResult().apply {
              this.ok = false
              this.error = ErrorInfo("network_error", "无法访问服务")
            }
          } else if (!rp.isSuccessful) {
            ApiResult().apply {
              this.ok = false
              this.error = ErrorInfo("request_error", "网络错误")
            }
          } else {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(rp.body!!.string())!!
          }
        } catch (e: Throwable) {
          request.error("get request error", e)
          ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", "请求异常")
          }
        }
      } else {
        // post请求
        try {
          // With a body, it is sent as the "file" part plus params as text parts; without one,
          // params form a url-encoded body, empty when params is null.
          val formBody = request.body?.let { file ->
            MultipartBody.Builder().apply {
              setType(MultipartBody.FORM)
              addFormDataPart("file", "file", file)
              request.params?.forEach { (key, value) ->
                addFormDataPart(key, value)
              }
            }.build()
          } ?: FormBody.Builder().apply {
            request.params?.forEach { (key, value) ->
              add(key, value)
            }
          }.build()

          val rb = Request.Builder()

          rb.post(formBody)

          val url = buildUrl(request)
          rb.url(url)

          val rq = rb.build()

          val rp = request.requestClient.newCall(rq).execute()
          request.debug("post request finish, $rq -> $rp")
          if (!rp.isSuccessful) {
            ApiResult().apply {
              this.ok = false
              this.error = ErrorInfo("network_error", "无法访问服务")
            }
          } else if (!rp.isSuccessful) {
            ApiResult().apply {
              this.ok = false
              this.error = ErrorInfo("request_error", "网络错误")
            }
          } else {
            ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(rp.body!!.string())!!
          }
        } catch (e: Throwable) {
          request.error("post request error", e)
          ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", "请求异常")
          }
        }
      }

      // The context can die during the blocking call, so the result is dropped then.
      if (context.alive) {
        it
      } else {
        null
      }
    } else {
      null
    }
  }
}
