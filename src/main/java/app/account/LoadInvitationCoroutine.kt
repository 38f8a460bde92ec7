/*
 * Fetches the invitation state on the Pool.NET dispatcher, then sends the InvitationFragment
 * either to the existing ticket or to the SET_INVITATION step. A GET is sent with only a URL. Any
 * other method posts either a multipart body or a form body built from params. HTTP failures,
 * parse failures and exceptions all become an ApiResult with ok = false and an ErrorInfo, so none
 * is thrown. The PoolContext alive flag is checked before and after the blocking call, and a null
 * result skips all fragment work.
 */
package app.account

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
import org.jetbrains.anko.error
import org.jetbrains.anko.info

/**
 * The pool context acts only as a liveness gate, the request describes the call, and the fragment
 * receives the outcome.
 */
internal class LoadInvitationCoroutine(private val context: PoolContext<*>, private val request: ApiRequest, private val fragment: InvitationFragment) {

    /**
     * The HTTP call runs blocking inside withContext, while the fragment updates after it run in
     * the calling coroutine's context.
     */
    suspend fun loadInvitation() {
        val result = withContext(Pool.NET) {
            if (context.alive) {
                val result = if (request.method == Method.GET) {
                    try {
                        val req = Request.Builder().url(buildUrl(request)).build()
                        val response = request.requestClient.newCall(req).execute()
                        request.info("get request finish, $req -> $response")
                        if (response.isSuccessful) {
                            if (response.isSuccessful) {
                                // The body string is parsed into InvitationResponse by the shared
                                // JSON parser; a missing body or a JSON null makes the !! throw,
                                // which the catch below turns into a failed result.
                                val json = response.body?.string()!!
                                ApiResult.jsonParser.adapter(InvitationResponse::class.java)
                                    .fromJson(json)!!
                            } else {
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                                }
                            }
                        } else {
                            // An unsuccessful response is closed unread so its connection is
                            // released, and the result carries the "network_error" code.
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                            }
                        }
                    } catch (e: Throwable) {
                        // Any throwable, including parser errors and the !! checks, is logged and
                        // mapped to a failed result, so this branch never throws.
                        request.error("get request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                        }
                    }
                } else {
                    try {
                        // A non-null body means an upload: it becomes a form part named "file"
                        // with filename "file", and each param becomes an extra text part.
                        val body = if (request.body != null) { // post a file
                            MultipartBody.Builder().setType(MultipartBody.FORM)
                                    .apply {
                                        addFormDataPart("file", "file", request.body!!)
                                        request.params?.forEach { (k, v) ->
                                            addFormDataPart(k, v)
                                        }
                                    }
                                    .build()
                        } else { // post form
                            // Without a body, params are sent form-encoded; null params produce an
                            // empty form.
                            FormBody.Builder()
                                    .apply {
                                        request.params?.forEach { (k, v) ->
                                            add(k, v)
                                        }
                                    }
                                    .build()
                        }
                        val req = Request.Builder()
                                .post(body)
                                .url(buildUrl(request))
                                .build()
                        val response = request.requestClient.newCall(req).execute()
                        request.info("post request finish, $req -> $response")
                        if (response.isSuccessful) {
                            if (response.isSuccessful) {
                                val json = response.body?.string()!!
                                ApiResult.jsonParser.adapter(InvitationResponse::class.java)
                                        .fromJson(json)!!
                            } else {
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("request_error", "\u7f51\u7edc\u9519\u8bef")
                                }
                            }
                        } else {
                            response.close()
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "\u65e0\u6cd5\u8bbf\u95ee\u670d\u52a1")
                            }
                        }
                    } catch (e: Throwable) {
                        request.error("post request error", e)
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("network_error", "\u8bf7\u6c42\u5f02\u5e38")
                        }
                    }
                }
                // Liveness is checked again because the context may have died during the blocking
                // call; a dead context drops the result even if it succeeded.
                if (context.alive) {
                    result
                } else {
                    null
                }
            } else {
                null
            }
        }
        // Null here means the context was not alive before or after the request, so the fragment
        // is left untouched.
        if (result != null) {
            try {
                context.get() as Fragment?
                fragment.info { "load invitations $result" }
                // The loading view is hidden on success and on failure alike; if the fragment has
                // no view, nothing is hidden.
                fragment.view?.findViewById<View>(R.id.loading)?.visibility = View.GONE
                // Only a successful parse produces an InvitationResponse, so failed results and
                // responses with a null ticket both lead to SET_INVITATION, and only a present
                // ticket is shown.
                if (result.ok && result is InvitationResponse) {
                    if (result.ticket == null) {
                        fragment.goToStep(AccountAction.SET_INVITATION)
                    } else {
                        InvitationFragment.showInvitation(fragment, result.ticket)
                    }
                } else {
                    fragment.goToStep(AccountAction.SET_INVITATION)
                }
            } catch (e: Exception) {
                // Exceptions while updating the fragment are printed and not rethrown.
                e.printStackTrace()
            }
        }
    }
}
