package app.account

import kotlinx.coroutines.withContext

import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.page.account.WandoujiaLoginFragment

class LoginTask(private val poolContext: PoolContext<*>, private val username: String, private val password: String, private val fragment: WandoujiaLoginFragment) {
    suspend fun login() {
        val response: WandoujiaLoginFragment.WandoujiaResponse? = withContext(Pool.NET) {
            // No request once the owner is gone
            if (!poolContext.alive) {
                return@S0 null
            }
            // Any throw or non-success reply becomes a default response, so a null result below
            // only means the owner was gone before or after the request.
            try {
                val outerRequest = v.c0.a().run {
                    val formParams = v.s_2.a().run {
                        a("username", username)
                        a("password", password)
                        b()
                    }
                    e(formParams)
                    g("https://account.wandoujia.com/v4/api/login")

                    val request = a()
                    val response = (ApiRequest.client.a(request) as v.b0).a()
                    // A failed status or a missing body yields a default-built response rather
                    // than an exception.
                    if (response.x() && response.h != null) {
                        ApiResult.jsonParser.a(WandoujiaLoginFragment.WandoujiaResponse::class.java).b(response.h.C()) as WandoujiaLoginFragment.WandoujiaResponse
                    } else {
                        WandoujiaLoginFragment.WandoujiaResponse()
                    }
                }
                outerRequest
            } catch (e: Throwable) {
                WandoujiaLoginFragment.WandoujiaResponse()
            }.takeIf { _ ->
                poolContext.alive
            }
        }

        if (response != null) {
            try {
                // Fails when the pool context no longer holds the fragment
                poolContext.get() as WandoujiaLoginFragment
                val uid = if (response.member != null) response.member!!.uid else null
                // Only a member uid counts as success; any other response shows the login error.
                if (uid != null) {
                    val tag2 = fragment.loggerTag
                    // 4 is Log.INFO; checking first skips building the message when that level is
                    // off.
                    if (Log.isLoggable(tag2, 4)) {
                        Log.i(tag2, "wandoujia id is ${(if (response.member != null) response.member!!.uid else null)}")
                    }
                    WandoujiaLoginFragment.migrateAccount(fragment, response.member!!.uid)
                } else {
                    val tag = fragment.loggerTag
                    if (Log.isLoggable(tag, 4)) {
                        Log.i(tag, "request failed $response")
                    }
                    fragment.showError("账号登录失败")
                }
            } catch (e2: Exception) {
                // Also catches the cast above, so a fragment no longer held ends silently.
                e2.printStackTrace()
            }
        }
    }
}
