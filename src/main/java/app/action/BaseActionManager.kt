/*
 * Keeps a per-id cache of a user action's state, such as an on/off flag, changes it at once on the
 * device and sends the change to the server in the background, undoing it if the server reports
 * failure. Subclasses supply the request, the default state, the message target and the hooks.
 * submit drives the flow: login and permission checks, a local change through updateStatus, the
 * request on the network pool, then rollback and the caller's callback on the UI pool. Every local
 * change that alters a state posts a Message on messages, so observers hear of both updates and
 * rollbacks.
 */
package app.action

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error

import android.app.Application
import android.content.Context
import android.util.Log
import app.account2.AccountManager
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Message
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.MutableLiveData
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * ID keys the cached states and STATUS is the state kept for each id; ID's toString becomes the
 * message's id text.
 */
abstract class BaseActionManager<ID, STATUS>(val application: Application) : AnkoLogger {
    protected abstract val target: Message.Target

    /**
     * Fed with postValue, so it can be posted from any thread; LiveData keeps only the latest
     * value, so quick successive updates may reach an observer as one.
     */
    val messages: MutableLiveData<Message> = MutableLiveData()

    /**
     * Holds only ids whose state was set; an absent id reads as defaultStatus through getStatus.
     */
    protected val statuses: MutableMap<ID, STATUS> = mutableMapOf()

    protected abstract val defaultStatus: STATUS

    protected abstract fun buildRequest(id: ID, status: STATUS): ApiRequest

    protected abstract fun getTargetId(id: ID): Long?

    open fun needsLogin(context: Context?): Boolean = false

    /**
     * @return set to false to blocks operation
     */
    protected open fun checkPermission(context: Context?, id: ID, status: STATUS): Boolean = true

    protected open fun onSubmitted(id: ID, status: STATUS) {

    }

    /**
     * Example: with defaultStatus false, an id never set reads false.
     */
    fun getStatus(id: ID): STATUS = statuses[id] ?: defaultStatus

    open fun isLoggedIn(): Boolean = AccountManager.instance.isLogin

    /**
     * The message carries UPDATED, the target, the id as text and the subclass's target id, which
     * may be null.
     */
    protected fun notifyUpdated(id: ID) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "$id action $target updated")
        }
        messages.postValue(
            Message(
                Message.Operation.UPDATED, target,
                id.toString(), getTargetId(id)
            )
        )
    }

    fun submit(id: ID, status: STATUS, caller: Caller? = null) {
        // Short-circuit: needsLogin is asked only when the user is logged out, so its side effects
        // happen only then; if it returns false the caller's callback gets invalid_token.
        if (isLoggedIn() || needsLogin(caller?.context)) {
            if (checkPermission(caller?.context, id, status)) {
                // The state before the change is kept so a failed request can restore it.
                val currStatus = getStatus(id)
                // The local state and its observers change before the server answers.
                updateStatus(id, status)
                // Falls back to the application context when no caller is given.
                val context = PoolContext(caller?.context ?: application)
                val req = buildRequest(id, status)
                GlobalScope.launch(Pool.UI) {
                    withContext(Pool.NET) {
                        // Sent, and rolled back on failure, whether or not the caller's screen is
                        // still there; only its callback waits on the screen.
                        // Only GET goes through getResult; every other method is sent as a POST.
                        when (req.method) {
                            Method.GET -> getResult(req)
                            else -> postResult(req)
                        }
                    }.also { result ->
                        try {
                            val tag = loggerTag
                            if (Log.isLoggable(tag, Log.INFO)) {
                                Log.i(tag, "$id action $target to $status, result ${result.ok}")
                            }
                            if (!result.ok) {
                                val failTag = loggerTag
                                if (Log.isLoggable(failTag, Log.INFO)) {
                                    Log.i(failTag, "action SUBSCRIBE $currStatus $defaultStatus")
                                }
                                // Example: a flag at default false, set to true, whose request
                                // fails is removed rather than stored as false, and observers are
                                // told; a non-default prior state is written back through
                                // updateStatus, which notifies only if it differs.
                                if (currStatus == defaultStatus) {
                                    statuses.remove(id)

                                    notifyUpdated(id)
                                } else {
                                    updateStatus(id, currStatus)
                                }
                            }
                            // The callback only fires while the caller's screen is still alive.
                            if (context.alive) {
                                caller?.callback?.invoke(result)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Runs right after the coroutine is launched, before the server answers, so it
                // fires whatever the outcome.
                onSubmitted(id, status)
            } else {
                // On a permission refusal nothing is stored or sent.
                caller?.callback?.invoke(ApiResult().apply {
                    ok = false
                    error = ErrorInfo("forbidden_operation", "缺少权限")
                })
                return
            }

        } else {
            caller?.callback?.invoke(ApiResult().apply {
                ok = false
                error = ErrorInfo("invalid_token", "需要登录")
            })
            return
        }
    }

    /**
     * Stores a state and notifies observers only when it changes; while logged out nothing is
     * stored.
     */
    fun updateStatus(id: ID, status: STATUS) {
        if (!isLoggedIn()) return
        val currStatus = getStatus(id)
        // Setting the default over a null state stores nothing.
        if (currStatus == null && status == defaultStatus) return
        statuses[id] = status
        // Setting the same value again stores it but posts no message.
        if (currStatus != status) {
            notifyUpdated(id)
        }
    }

    /**
     * Blocking; called only from the network pool inside submit. Sends a GET to buildUrl(request)
     * and parses a successful body as ApiResult JSON.
     */
    private fun getResult(request: ApiRequest): ApiResult {
        try {
            val httpRequest = Request.Builder().run {
                url(buildUrl(request))
                build()
            }
            val call = request.requestClient.newCall(httpRequest)
            val response = call.execute()
            request.debug("get request finish, $httpRequest -> $response")
            return if (response.isSuccessful) {
                ApiResult.jsonParser.adapter(ApiResult::class.java)
                    .fromJson(response.body?.string()!!)!!
            } else ApiResult().apply {
                // A non-success status closes the response and yields network_error without
                // reading the body.
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
            }
        } catch (e: Throwable) {
            request.error("get request error", e)
            return ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
    }


    /**
     * Blocking POST counterpart of getResult, with the same result and error handling.
     */
    private fun postResult(request: ApiRequest): ApiResult {
        try {

            val body =
                if (request.body != null) {
                    MultipartBody.Builder().run {
                        setType(MultipartBody.FORM)
                        addFormDataPart("file", "file", request.body!!)
                        request.params?.forEach {
                            addFormDataPart(it.key, it.value)
                        }
                        build()
                    }
                } else {
                    // form-encode every pair, spaces become '+'
                    FormBody.Builder().run {
                        request.params?.forEach { (key, value) -> add(key, value) }
                        build()
                    }
                }


            val req = Request.Builder().run {
                post(body)
                url(buildUrl(request))
                build()
            }

            val response = request.requestClient.newCall(req).execute()

            request.debug("post request finish, $req -> $response")
            return if (response.isSuccessful) {
                ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body?.string()!!)!!
            } else ApiResult().apply {
                response.close()
                ok = false
                error = ErrorInfo("network_error", "无法访问服务")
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
