/*
 * Fetches an invitation over HTTP and fills an invite-user fragment with the result.
 * loadInviteUser runs fetchInvite on Pool.NET, which picks getInvite or postInvite by request
 * method; each passes a successful response to parseInvite to decode an InvitationResponse.
 * Network and HTTP failures come back as an ApiResult with ok false rather than thrown, and
 * results are discarded once the PoolContext is no longer alive.
 */
package app.account

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.view.View
import androidx.fragment.app.Fragment
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.InvitationResponse
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

suspend fun loadInviteUser(context: PoolContext<*>, request: ApiRequest, fragment: InviteUserFragment) {
    val result = withContext(Pool.NET) {
        if (context.alive) {
            // drop the result if the context died while the request was running
            fetchInvite(request).takeIf { context.alive }
        } else {
            // A dead context yields null, which skips all UI work below.
            null
        }
    }
    if (result != null) {
        try {
            // The cast throws if the context does not hold a Fragment, and the catch then skips
            // every view update.
            context.get() as Fragment
            fragment.view?.findViewById<View>(R.id.loading)?.visibility = View.GONE
            // A failure ApiResult is never an InvitationResponse, so it reaches showLoadError.
            if (result.ok && result is InvitationResponse) {
                val ticket = result.ticket
                if (ticket?.owner != null) {
                    val user = ticket.owner!!
                    val isOpen = ticket.isOpenProfile
                    // A missing user counts as not public.
                    val isPublic = ticket.user?.isPublic ?: false
                    fragment.bindUser(user, isOpen, isPublic)
                    fragment.bindLists(ticket.starListsInfo)
                } else {
                    fragment.showLoadError()
                }
            } else {
                fragment.showLoadError()
            }
        } catch (ex: Exception) {
            // The exception is only printed; the loading view may already be hidden.
            ex.printStackTrace()
        }
    }
}

private fun fetchInvite(request: ApiRequest): ApiResult =
    if (request.method == Method.GET) {
        getInvite(request)
    } else {
        postInvite(request)
    }

private fun getInvite(request: ApiRequest): ApiResult = try {
    val req = Request.Builder().url(buildUrl(request)).build()
    val resp = request.requestClient.newCall(req).execute()
    request.info("get request finish, $req -> $resp")
    if (resp.isSuccessful) {
        parseInvite(resp)
    } else {
        // The body is closed here because parseInvite, which would consume it, is not called.
        resp.close()
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "无法访问服务")
        }
    }
} catch (ex: Throwable) {
    request.error("get request error", ex)
    ApiResult().apply {
        ok = false
        error = ErrorInfo("network_error", "请求异常")
    }
}

private fun postInvite(request: ApiRequest): ApiResult = try {
    val body =
        if (request.body != null) {
            // With a body, the request is multipart: the body as part "file", then each param as a
            // text part; otherwise params are form-encoded.
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                addFormDataPart("file", "file", request.body!!)
                request.params?.forEach { addFormDataPart(it.key, it.value) }
            }.build()
        } else {
            FormBody.Builder().apply {
                request.params?.forEach { add(it.key, it.value) }
            }.build()
        }
    val req = Request.Builder().post(body).url(buildUrl(request)).build()
    val resp = request.requestClient.newCall(req).execute()
    request.info("post request finish, $req -> $resp")
    if (resp.isSuccessful) {
        parseInvite(resp)
    } else {
        resp.close()
        ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "无法访问服务")
        }
    }
} catch (ex: Throwable) {
    request.error("post request error", ex)
    ApiResult().apply {
        ok = false
        error = ErrorInfo("network_error", "请求异常")
    }
}

private fun parseInvite(resp: Response): ApiResult =
    if (resp.isSuccessful) {
        // string() reads and closes the body; a null body or null parse result throws, which the
        // caller's catch turns into a failed ApiResult.
        ApiResult.jsonParser.adapter(InvitationResponse::class.java).fromJson(resp.body!!.string())!!
    } else {
        ApiResult().apply {
            ok = false
            error = ErrorInfo("request_error", "网络错误")
        }
    }
