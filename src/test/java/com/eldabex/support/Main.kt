package com.eldabex.support

import android.os.Looper
import app.account2.AccountManager
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.standin.StandInServer
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while the app's network threads work. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Signs [phone] in through the stand-in server, as the phone login screen does. */
fun signIn(server: StandInServer, phone: String = "13800000001") {
    var result: ApiResult? = null
    val caller = Caller(RuntimeEnvironment.getApplication()) { result = it }
    AccountManager.instance.sendVerification(phone, "s", caller)
    awaitMain { result != null }
    result = null
    AccountManager.instance.loginWithPhone(phone, "s", server.textedCodes.getValue(phone).last(), caller)
    awaitMain { result != null }
}
