/*
 * Logs in by posting a username and password form on the network pool, parsing the JSON reply, and
 * then either migrating the account when a member uid comes back or showing an error. The
 * poolContext alive flag is checked before the request and after it, and once it is false no reply
 * is handled. Any failed or unparseable reply becomes an empty response, which takes the error
 * path.
 */
package app.account

import com.eldabex.api.Host
import com.eldabex.api.root
import okhttp3.FormBody
import okhttp3.Request

import kotlinx.coroutines.withContext

import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.page.account.WandoujiaLoginFragment

class LoginTask(private val poolContext: PoolContext<*>, private val username: String, private val password: String, private val fragment: WandoujiaLoginFragment) {
    suspend fun login() {
        // Null means the owner is gone; an empty response means the request failed.
        val response: WandoujiaLoginFragment.WandoujiaResponse? = withContext(Pool.NET) {
            // No request once the owner is gone
            if (!poolContext.alive) {
                return@withContext null
            }
            try {
                Request.Builder().run {
                    val formParams = FormBody.Builder().run {
                        add("username", username)
                        add("password", password)
                        build()
                    }
                    post(formParams)
                    // The old service's account server; a setting names its host.
                    url("https://${Host.WANDOUJIA.root}/v4/api/login")

                    val request = build()
                    // This is a blocking call, so it runs on the Pool.NET dispatcher given to
                    // withContext.
                    val response = ApiRequest.client.newCall(request).execute()
                    val body = response.body
                    if (response.isSuccessful && body != null) {
                        ApiResult.jsonParser.adapter(WandoujiaLoginFragment.WandoujiaResponse::class.java).fromJson(body.string()) as WandoujiaLoginFragment.WandoujiaResponse
                    } else {
                        // The body is not read on this path, so the response is closed here to
                        // release it.
                        response.close()
                        WandoujiaLoginFragment.WandoujiaResponse()
                    }
                }
            } catch (e: Throwable) {
                // Network, parse and cast errors all fall back to an empty response instead of
                // escaping the coroutine.
                WandoujiaLoginFragment.WandoujiaResponse()
            }.takeIf { _ ->
                poolContext.alive
            }
        }

        if (response != null) {
            try {
                // Fails when the pool context no longer holds the fragment
                poolContext.get() as WandoujiaLoginFragment
                val uid = response.member?.uid
                if (uid != null) {
                    val tag = fragment.loggerTag
                    // Checking first skips building the message when INFO is off.
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, "wandoujia id is $uid")
                    }
                    WandoujiaLoginFragment.migrateAccount(fragment, uid)
                } else {
                    val tag = fragment.loggerTag
                    if (Log.isLoggable(tag, Log.INFO)) {
                        Log.i(tag, "request failed $response")
                    }
                    fragment.showError("账号登录失败")
                }
            } catch (e: Exception) {
                // Errors here, including the failed cast above, are only printed, so the user sees
                // no message.
                e.printStackTrace()
            }
        }
    }
}
