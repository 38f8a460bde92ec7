/*
 * Loads one topic by its id from the community topic endpoint and keeps both the topic and a card
 * source factory built from it. loadTopic builds the request and runs the blocking HTTP call on
 * Pool.NET. It turns the response or any exception into an ApiResult. Back on Pool.UI it stores
 * the topic, creates or updates cardFactory, and passes the result to the caller's callback. A
 * PoolContext wraps the caller's context, and the result is dropped whenever its alive flag is
 * false. The nested Factory lets a ViewModelProvider create the model with its topic id.
 */
package app.topic.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.TopicResponse
import com.eldabex.api.buildUrl
import com.eldabex.model.Topic
import com.eldabex.page.topic.card.TopicCardSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

class TopicViewModel(private val topicId: Long): ViewModel(), AnkoLogger {

    /**
     * Null until a successful TopicResponse arrives; each later successful load replaces it.
     */
    var topic: Topic? = null
    /**
     * Created on the first successful load and afterwards only given the new topic, so an observer
     * such as TopicCardObserver keeps refreshing the same instance.
     */
    var cardFactory: TopicCardSource.Factory? = null

    fun loadTopic(caller: Caller) {
        val ctx = caller.context
        val req = ApiRequest.newBuilder("/v2/community.topic.get")
            .addParam("id", topicId.toString())
            .build()
        val poolContext = PoolContext(ctx)

        // GlobalScope ties the coroutine to no lifecycle, so clearing this ViewModel does not
        // cancel it; only the alive checks keep a late result from being applied.
        GlobalScope.launch(Pool.UI) {
            val result = withContext(Pool.NET) {
                // Stays null when the context is not alive before or after the request, which
                // makes the UI block below skip the state updates and the callback.
                var loaded: ApiResult? = null
                if (poolContext.alive) {
                    // GET sends its params only through buildUrl; any other method goes out as a
                    // POST with the params in the body.
                    val apiResult: ApiResult = if (req.method == Method.GET) {
                        try {
                            val httpRequest = Request.Builder()
                                .url(buildUrl(req))
                                .build()
                            // execute() blocks this NET thread until the response arrives; any
                            // exception thrown here is turned into a failed ApiResult by the catch
                            // below.
                            val response = req.requestClient.newCall(httpRequest).execute()
                            req.info("get request finish, $httpRequest -> $response")
                            if (response.isSuccessful) {
                                if (response.isSuccessful) {
                                    // A missing body or a null parse result throws through !!, and
                                    // the catch reports it as a failed request.
                                    ApiResult.jsonParser.adapter(TopicResponse::class.java)
                                        .fromJson(response.body?.string()!!)!!
                                } else {
                                    ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                                    }
                                }
                            } else {
                                // The body of a failed response is never read, so closing it
                                // releases the connection.
                                response.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                                }
                            }
                        } catch (e: Throwable) {
                            req.error("get request error", e)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                            }
                        }
                    } else {
                        try {
                            // a request with a body is sent as multipart upload, otherwise as form
                            val body: RequestBody = if (req.body != null) {
                                val builder = MultipartBody.Builder()
                                builder.setType(MultipartBody.FORM)
                                // The body goes under the form field "file" with filename "file",
                                // and the params follow as plain form fields.
                                builder.addFormDataPart("file", "file", req.body!!)
                                req.params?.let { params ->
                                    for ((key, value) in params) {
                                        builder.addFormDataPart(key, value)
                                    }
                                }
                                builder.build()
                            } else {
                                val builder = FormBody.Builder()
                                // Null params yield an empty form body.
                                req.params?.let { params ->
                                    for ((key, value) in params) {
                                        builder.add(key, value)
                                    }
                                }
                                builder.build()
                            }
                            val httpRequest = Request.Builder()
                                .post(body)
                                .url(buildUrl(req))
                                .build()
                            val response = req.requestClient.newCall(httpRequest).execute()
                            req.info("post request finish, $httpRequest -> $response")
                            if (!response.isSuccessful) {
                                response.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                                }
                            } else if (response.isSuccessful) {
                                ApiResult.jsonParser.adapter(TopicResponse::class.java)
                                    .fromJson(response.body?.string()!!)!!
                            } else {
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                                }
                            }
                        } catch (e: Throwable) {
                            req.error("post request error", e)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                            }
                        }
                    }
                    // Checked again because the context can stop being alive while the request
                    // runs.
                    if (poolContext.alive) {
                        loaded = apiResult
                    }
                }
                loaded
            }

            if (result != null) {
                try {
                    // resolves the caller's context; its value is not needed here
                    poolContext.get()
                    // Only a successful TopicResponse updates topic and the factory; failed
                    // results and other ApiResult types still reach the callback.
                    if (result.ok) {
                        if (result is TopicResponse) {
                            topic = result.topic
                            if (cardFactory == null) {
                                // If the response carries a null topic, topic!! throws, the catch
                                // prints it, and the callback is skipped.
                                cardFactory = TopicCardSource.Factory(topic!!)
                            } else {
                                cardFactory?.topic = topic!!
                            }
                        }
                    }

                    caller.callback?.invoke(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Needed because TopicViewModel has no no-argument constructor, so a provider cannot create it
     * without being given topicId.
     */
    class Factory(private val topicId: Long) : ViewModelProvider.Factory {

        /**
         * create returns a TopicViewModel whatever modelClass asks for, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TopicViewModel(topicId) as T
    }
}
