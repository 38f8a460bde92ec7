/*
 * Runs one ApiRequest on the Pool.NET dispatcher, turns the HTTP response into an ApiResult and
 * applies it to a FragmentDetailActivity. run calls fetch inside withContext and checks
 * context.alive both before and after the network call, so a result is dropped once the context is
 * gone. fetch sends either a GET or a POST, runs it synchronously and hands successful responses
 * to parseEvents. A result that is not ok, or is not an EventsResponse, finishes the activity.
 */
package app.detail.actions

import android.content.Context
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.EventsResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Event
import com.eldabex.page.fragment.FragmentDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

class LoadNoteCoroutine(val context: PoolContext<Context>, val request: ApiRequest, val activity: FragmentDetailActivity) {
    // 在网络线程池中请求事件，只要 context 仍然存活，就把结果显示在页面上。
    suspend fun run(scope: CoroutineScope) {
        val result  = withContext(Pool.NET) {
            // Returning null skips the request entirely, and the null result means nothing on the
            // activity is touched.
            if (!this@LoadNoteCoroutine.context.alive) return@withContext null
            val result = fetch(this@LoadNoteCoroutine.request)
            // The second check is needed because the blocking call can outlast the context.
            if (this@LoadNoteCoroutine.context.alive) result else null
        }
        if (result != null) {
            try {
                // stopLoading runs for every non-null result and receives the error description,
                // or null when there is no error.
                this@LoadNoteCoroutine.activity.stopLoading(result.error?.desc)
                if (result.ok && result is EventsResponse) {
                    // Only the last event is used; last() throws on an empty list, and the catch
                    // below then prints the stack trace without finishing the activity.
                    val event = result.events?.last()
                    this@LoadNoteCoroutine.activity.run {
                        highlights = event?.note?.marks
                        // listsInfo falls back to an empty list so the Event gets a non-null
                        // value, while article and highlights may still be null.
                        articleEvent = Event("article", article = event?.article, listsInfo = event?.listsInfo
                                ?: emptyList())
                        this.bindFragment()
                        this.bindMarks()
                    }
                } else this@LoadNoteCoroutine.activity.finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * No failure path throws: each returns an ApiResult with ok = false and a network_error
     * ErrorInfo. Exceptions from building or executing the call are caught as Throwable and logged
     * through the request.
     */
    private fun fetch(request: ApiRequest):ApiResult{
        if(request.method == Method.GET){ //处理get请求
            try {
                val builder = Request.Builder()//建造者模式
                builder.url(buildUrl(request)) //添加url

                val httpRequest= builder.build() //创建请求对象
                val call = request.requestClient.newCall(httpRequest)//创建请求
                val response = call.execute() //同步请求
                request.debug("get request finish, $httpRequest -> $response")//日志拓展函数
                return if (response.isSuccessful) { //如果请求成功
                    parseEvents(response)
                } else { //如果请求失败
                    // The unsuccessful response is closed here because its body is never read.
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
            }catch (e:Throwable){
                request.error("get request error",e)//日志拓展函数
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        } else{
            try {
                // A multipart form is used only when request.body is set; otherwise the params are
                // URL-encoded.
                val formBody: RequestBody = if (request.body != null) {
                    // 带文件的表单
                    val multipartBuilder = MultipartBody.Builder()
                    multipartBuilder.setType(MultipartBody.FORM)
                    // The body goes under the form field name file with filename file, followed by
                    // each param as a plain text part.
                    multipartBuilder.addFormDataPart("file", "file", request.body!!)
                    request.params?.forEach { (key, value) -> multipartBuilder.addFormDataPart(key, value) }
                    multipartBuilder.build()
                } else {
                    val formBuilder = FormBody.Builder()
                    request.params?.forEach { (key, value) -> formBuilder.add(key, value) }
                    formBuilder.build()
                }
                val builder = Request.Builder().post(formBody).url(buildUrl(request))//建造者模式
                val httpRequest= builder.build() //创建请求对象
                val call = request.requestClient.newCall(httpRequest)//创建请求
                val response = call.execute() //同步请求
                request.debug("post request finish, $httpRequest -> $response")//日志拓展函数
                return if(!response.isSuccessful){
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }else {
                    parseEvents(response)
                }
            }catch (e:Throwable){
                request.error("post request error",e)//日志拓展函数
                return ApiResult().apply {
                    ok = false
                    error = ErrorInfo("network_error", "请求异常")
                }
            }
        }
    }

    private fun parseEvents(response: Response): ApiResult =
        if (response.isSuccessful) {
            // The body string and the parsed result are both asserted non-null, so a missing body
            // or a JSON null throws; inside fetch this lands in the Throwable catch and becomes a
            // network_error result.
            ApiResult.jsonParser.adapter(EventsResponse::class.java).fromJson(response.body?.string()!!)!!//解析json
        } else {
            ApiResult().apply {
                ok = false
                error = ErrorInfo("request_error", "网络错误")
            }
        }

}
