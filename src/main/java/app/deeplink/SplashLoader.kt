/*
 * Fetches a publication config off the main thread and uses it to fill the launcher's splash
 * image. load() makes the blocking HTTP call on Pool.NET. It drops the result if poolContext is
 * not alive before or after the call. Back on the caller's context, it either loads splashImage
 * and wires splashLink to DeepLinkRouter, or it sets shownFlag and calls gone() on the splash
 * view. getRequest and postRequest turn every failure into an ApiResult with ok = false.
 */
package app.deeplink

import org.jetbrains.anko.sdk27.coroutines.onClick

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import android.widget.ImageView
import app.config.ViewIds
import app.net.loadImage
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.PublicationResponse
import com.eldabex.api.buildUrl
import com.eldabex.page.base.LauncherActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

class SplashLoader(
    private val poolContext: PoolContext<*>,
    private val apiRequest: ApiRequest,
    private val activity: LauncherActivity,
    private val shownFlag: Ref.BooleanRef
) {
    /**
     * A null response means the context died, and load returns without touching shownFlag.
     */
    suspend fun load() {
        val response = withContext(Pool.NET) {
            if (poolContext.alive) {
                val resp = when (apiRequest.method) {
                    Method.GET -> getRequest(apiRequest)
                    else -> postRequest(apiRequest)
                }
                // The blocking call can outlast the screen, so alive is checked again after it.
                if (poolContext.alive) {
                    resp
                } else null
            } else null
        }
        if (response != null) {
            try {
                // The context is read once and captured by the click handler. If it is null,
                // clicks do nothing.
                val context = poolContext.get() as Context?
                if (response.ok && response is PublicationResponse) {
                    // config is non-null only when there is a config with a non-empty splashImage.
                    // For example, an empty string gives null, and the code falls through to set
                    // the flag.
                    val config = response.publication.config.run {
                        this?.splashImage?.takeIf {
                            it.isNotEmpty()
                        }
                    }
                    if (config != null) {
                        // The !! holds here because a non-null config implies that
                        // publication.config is non-null.
                        val layout = response.publication.config!!
                        activity.findViewById<ImageView>(ViewIds.splash)?.loadImage(layout.splashImage)
                        if (layout.splashLink.isNotEmpty()) {
                            activity.findViewById<ImageView>(ViewIds.splash).onClick {
                                if (context != null) {
                                    DeepLinkRouter(layout.splashLink).open(context)
                                }
                            }
                        }
                        // Returning here leaves shownFlag false, so SplashHider will still fade
                        // the image.
                        return
                    }
                }
                // This is reached on a failed result, a result that is not a PublicationResponse,
                // or a missing image. Setting the flag stops SplashHider's fade.
                shownFlag.element = true
                activity.findViewById<ImageView>(ViewIds.splash)?.gone()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends a blocking GET to request.buildUrl() through request.requestClient. A 2xx body is
     * parsed as PublicationResponse. A null body or a null parse throws through !! and ends in the
     * catch.
     */
    private fun getRequest(request: ApiRequest): ApiResult = try {
        val httpRequest = Request.Builder()
            .url(request.buildUrl())
            .build()
        val call = request.requestClient.newCall(httpRequest)
        val httpResponse = call.execute()
        request.debug("get request finish, $httpRequest -> $httpResponse")
        if (httpResponse.isSuccessful) {
            if (httpResponse.isSuccessful) {
                ApiResult.jsonParser.adapter(PublicationResponse::class.java)
                    .fromJson(httpResponse.body?.string()!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
        } else {
            // Non-2xx responses are closed here without their body being read.
            httpResponse.close()
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (t: Throwable) {
        request.error("get request error", t)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }

    /**
     * If request.body is non-null, it is sent as a multipart part named file, with params as extra
     * parts. Otherwise the params alone are sent as a URL-encoded form, and null params add
     * nothing.
     */
    private fun postRequest(request: ApiRequest): ApiResult = try {
        val body: RequestBody
        if (request.body != null) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            builder.addFormDataPart("file", "file", request.body!!)
            request.params?.forEach { (key, value) -> builder.addFormDataPart(key, value) }
            body = builder.build()
        } else {
            val builder = FormBody.Builder()
            request.params?.forEach { (key, value) -> builder.add(key, value) }
            body = builder.build()
        }
        val httpRequest = Request.Builder()
            .post(body)
            .url(request.buildUrl())
            .build()
        val call = request.requestClient.newCall(httpRequest)
        val httpResponse = call.execute()
        request.debug("post request finish, $httpRequest -> $httpResponse")
        if (httpResponse.isSuccessful) {
            if (httpResponse.isSuccessful) {
                ApiResult.jsonParser.adapter(PublicationResponse::class.java)
                    .fromJson(httpResponse.body?.string()!!)!!
            } else {
                ApiResult().apply {
                    ok = false
                    error = ErrorInfo("request_error", "网络错误")
                }
            }
        } else {
            httpResponse.close()
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (t: Throwable) {
        request.error("post request error", t)
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }
}
