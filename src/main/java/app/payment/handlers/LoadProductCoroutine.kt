/*
 * Fetches a product and shows it in CreateOrderActivity, or reports the failure and closes the
 * activity. invoke runs a GET or, for any other method, a POST on Pool.NET and turns every
 * outcome, thrown errors and non-2xx replies included, into an ApiResult. poolContext.alive is
 * checked before sending and again after the reply, so a stale result is dropped as null. Back on
 * the caller's context, it hides the loading bar, then either stores result.product and calls
 * showProductDetail, or toasts the error and finishes.
 */
package app.payment.handlers

import kotlinx.coroutines.withContext

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.ProductResponse
import com.eldabex.api.buildUrl
import com.eldabex.page.payment.CreateOrderActivity
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 加载商品协程
 * 
 * 注意：这个类依赖于 CreateOrderActivity 的 product 属性和 showProductDetail 方法
 */
class LoadProductCoroutine(
    private val poolContext: PoolContext<*>,
    private val request: ApiRequest,
    private val activity: CreateOrderActivity
) {
    suspend operator fun invoke() {
        // Null here means the context was not alive before sending or after the reply.
        val result: ApiResult? = withContext(Pool.NET) {
            if (poolContext.alive) {
                val currentResult: ApiResult = if (request.method == Method.GET) {
                    try {
                        val currentRequest = Request.Builder().url(request.buildUrl()).build()
                        // execute() blocks this thread until the reply arrives or an exception is
                        // thrown.
                        val currentResponse = request.requestClient.newCall(currentRequest).execute()
                        request.debug("get request finish, $currentRequest -> $currentResponse")
                        
                        if (currentResponse.isSuccessful) {
                            if (currentResponse.isSuccessful) {
                                // The body is parsed as a ProductResponse; a missing body or a
                                // null parse throws at !!, which the catch turns into a
                                // request-exception result.
                                val adapter = ApiResult.jsonParser.adapter(ProductResponse::class.java)
                                adapter.fromJson(currentResponse.body?.string()!!)!!
                            } else {
                                ApiResult().apply {
                                    this.ok = false
                                    this.error = ErrorInfo("request_error", "网络错误")
                                }
                            }
                        } else {
                            // Closing releases the response's resources, as this branch never
                            // reads its body.
                            currentResponse.close()
                            ApiResult().apply {
                                this.ok = false
                                this.error = ErrorInfo("network_error", "无法访问服务")
                            }
                        }
                    } catch (e: Throwable) {
                        // Any Throwable, parse errors included, is logged and becomes an ok=false
                        // result instead of propagating.
                        request.error("get request error", e)
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                } else {
                    try {
                        // With a body, the POST is multipart: a "file" part plus one text part per
                        // param; otherwise params are form-encoded, so {id=7} sends "id=7".
                        val requestBody: RequestBody = if (request.body != null) {
                            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                            multipartBuilder.addFormDataPart("file", "file", request.body)
                            request.params?.forEach { (key, value) ->
                                multipartBuilder.addFormDataPart(key, value)
                            }
                            multipartBuilder.build()
                        } else {
                            val formBodyBuilder = FormBody.Builder()
                            request.params?.forEach { (key, value) ->
                                formBodyBuilder.add(key, value)
                            }
                            formBodyBuilder.build()
                        }
                        
                        val currentRequest = Request.Builder()
                            .post(requestBody)
                            .url(request.buildUrl())
                            .build()
                        val currentResponse = request.requestClient.newCall(currentRequest).execute()
                        request.debug("post request finish, $currentRequest -> $currentResponse")
                        
                        // Unsuccessful replies are closed and reported; successful ones are parsed
                        // as ProductResponse, as in the GET branch.
                        if (!currentResponse.isSuccessful) {
                            currentResponse.close()
                            ApiResult().apply {
                                this.ok = false
                                this.error = ErrorInfo("network_error", "无法访问服务")
                            }
                        } else {
                            if (currentResponse.isSuccessful) {
                                val adapter = ApiResult.jsonParser.adapter(ProductResponse::class.java)
                                adapter.fromJson(currentResponse.body?.string()!!)!!
                            } else {
                                ApiResult().apply {
                                    this.ok = false
                                    this.error = ErrorInfo("request_error", "网络错误")
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        request.error("post request error", e)
                        ApiResult().apply {
                            this.ok = false
                            this.error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                }
                // Rechecked after the blocking call; if the context stopped being alive meanwhile,
                // the finished result is discarded as null.
                if (poolContext.alive) currentResult else null
            } else {
                null
            }
        }
        
        if (result != null) {
            try {
                // A null from get() skips the UI update; the views themselves are read from
                // activity.
                val resultActivity = poolContext.get()
                if (resultActivity != null) {
                    val loading = activity.findViewById<ProgressBar>(R.id.loading)
                    loading.visibility = View.GONE
                    
                    // Both ok and a ProductResponse are required; a parsed ProductResponse with ok
                    // false also falls to the error path.
                    if (result.ok && result is ProductResponse) {
                        activity.product = result.product
                        activity.showProductDetail()
                    } else {
                        // Falls back to a fixed message when the result carries no error
                        // description.
                        val errmsg = result.error?.desc ?: "无法加载商品信息"
                        val toast = Toast.makeText(activity, errmsg, Toast.LENGTH_SHORT)
                        toast.show()
                        // Any load failure closes the activity after the toast is shown.
                        activity.finish()
                    }
                }
            } catch (e: Exception) {
                // UI failures are only printed, so they do not propagate out of invoke.
                e.printStackTrace()
            }
        }
    }
}
