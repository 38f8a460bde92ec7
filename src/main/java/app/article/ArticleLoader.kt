/*
 * Loads one article over the network on a background pool and feeds the outcome into an
 * ArticleNoteViewModel. load runs fetch on Pool.NET. fetch picks a GET or a form/multipart POST by
 * request method and parses the response as an EventsResponse. Back on the caller's context, load
 * stores the first event, pushes each list's subscription status to SubscriptionAction, and then
 * either sets SUCCESS_STATE or posts a failure message. Transport and HTTP errors become failed
 * ApiResults, and a dead pool context ends the load silently.
 */
package app.article

import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.content.Context
import app.action.SubscriptionAction
import card.paging.CardLoader
import card.paging.CardLoader.NetworkState
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.EventsResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class ArticleLoader(val poolContext: PoolContext<*>, val request: ApiRequest,
                    val viewModel: ArticleNoteViewModel) {

    /**
     * Must run in a coroutine. Only fetch runs on Pool.NET; the view model updates after
     * withContext run on the caller's dispatcher, and assigning resultLiveData.value needs that to
     * be the main thread.
     */
    suspend fun load() {
        // A null from fetch means the pool context was no longer alive, so load returns without
        // touching the view model.
        val result = withContext(Pool.NET) {
            fetch()
        } ?: return
        try {
            poolContext.get() as Context
            if (result.ok) {
                if (result is EventsResponse) {
                    result.process()
                    // Only the first event is used. With null or empty events the event field
                    // keeps its old value, and getArticle below decides the outcome.
                    result.events?.firstOrNull()?.let { first ->
                        viewModel.event = first
                        viewModel.event?.listsInfo?.forEach {
                            // A null listId throws NullPointerException here, which the catch
                            // below prints, and no state is posted.
                            SubscriptionAction.instance.updateStatus(it.listId!!, it.isSubscribed)
                        }
                    }
                    if (viewModel.getArticle() != null) {
                        viewModel.resultLiveData.value = NetworkState.SUCCESS_STATE
                    } else {
                        ArticleNoteViewModel.postFailure(viewModel, "文章没有找到")
                    }
                } else {
                    // A successful result that is not an EventsResponse is reported as a request
                    // error.
                    ArticleNoteViewModel.postFailure(viewModel, "文章请求错误")
                }
            } else {
                // The server's error description is passed through as is and may be null.
                ArticleNoteViewModel.postFailure(viewModel, result.error?.desc)
            }
        } catch (e: Exception) {
            // Exceptions here are only printed, so resultLiveData keeps its previous value.
            e.printStackTrace()
        }
    }

    /**
     * Checks poolContext.alive before and after the blocking call, so a response that arrives
     * after the owner has gone is dropped as null instead of being delivered.
     */
    private fun fetch(): ApiResult? {
        if (!poolContext.alive) {
            return null
        }
        val apiResult = if (request.method === Method.GET) {
            getRequest()
        } else {
            postRequest()
        }
        if (!poolContext.alive) {
            return null
        }
        return apiResult
    }

    /**
     * Any Throwable, including parse failures thrown inside parseOrFail, becomes a failed
     * ApiResult with code network_error.
     */
    private fun getRequest(): ApiResult {
        return try {
            val get = Request.Builder().url(request.buildUrl()).build()
            val response = request.requestClient.newCall(get).execute()
            request.debug("get request finish, $get -> $response")
            response.parseOrFail()
        } catch (e: Throwable) {
            request.error("get request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    private fun postRequest(): ApiResult {
        return try {
            val params = request.params
            val requestBody: RequestBody
            // With a body, the request is multipart/form-data: the body goes in a part named file
            // and each param becomes another form part.
            requestBody = if (request.body != null) {
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", "file", request.body!!)
                if (params != null) {
                    // A null key or value throws, which the catch turns into a network_error
                    // result.
                    params.forEach { (key: String?, value: String?) -> builder.addFormDataPart(key!!, value!!) }
                }
                builder.build()
            } else {
                // Without a body, params are sent URL-encoded through FormBody.
                val builder = FormBody.Builder()
                if (params != null) {
                    params.forEach { (key: String?, value: String?) -> builder.add(key!!, value!!) }
                }
                builder.build()
            }
            val post = Request.Builder().post(requestBody).url(request.buildUrl()).build()
            val response = request.requestClient.newCall(post).execute()
            request.debug("post request finish, $post -> $response")
            response.parseOrFail()
        } catch (e: Throwable) {
            request.error("post request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }

    /**
     * A non-2xx response closes its body and fails with network_error. Otherwise the body is read
     * in full and parsed with the shared jsonParser as an EventsResponse.
     */
    private fun Response.parseOrFail(): ApiResult {
        if (!this.isSuccessful) {
            this.close()
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
        }
        // the parsing step checks the status once more on its own
        if (!this.isSuccessful) {
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        }
        // A null body or a null parse result throws here, and the calling request method catches
        // it.
        val json = this.body?.string()!!
        return ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(json)!!
    }
}
