/*
 * Test helpers that drive the app under Robolectric while its network calls reach a StandInServer.
 * awaitMain is the wait they all share: it runs the main looper's queued tasks and polls a
 * condition until it holds or a deadline fails the test. signIn does the two-step phone login,
 * reading back the code the server recorded; signInAsPro first gives that phone a membership, then
 * waits until the app reports Pro.
 */
package com.eldabex.support

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account2.AccountManager
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.standin.StandInServer
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while the app's network threads work. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // done() is checked before the deadline, so a condition met on the last pass still succeeds.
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
    // Cleared so the second wait holds for the login reply, not the verification one.
    result = null
    // Uses the same session "s" as the verification because the server keys pending codes by phone
    // and session. last() is the newest code texted to that phone.
    AccountManager.instance.loginWithPhone(phone, "s", server.textedCodes.getValue(phone).last(), caller)
    awaitMain { result != null }
}

/** Signs [phone] in as a Pro member, whose membership the app has fetched as its membership screen does. */
fun signInAsPro(server: StandInServer, phone: String = "13800000001") {
    // Expires 86_400_000 ms, one day, after now. The server looks memberships up by phone.
    server.memberships[phone] = mapOf("type" to "pro", "expireTime" to System.currentTimeMillis() + 86_400_000L)
    signIn(server, phone)
    AccountManager.instance.queryMembership(RuntimeEnvironment.getApplication(), Caller(RuntimeEnvironment.getApplication()))
    awaitMain { AccountManager.instance.isPro }
}

/** Holds a finger for a second on the start of [on], through [root] as the screen would hand the touch on. */
fun longPress(root: View, on: View) {
    val at = IntArray(2).also { on.getLocationOnScreen(it) }
    val base = IntArray(2).also { root.getLocationOnScreen(it) }
    val down = SystemClock.uptimeMillis()
    // Touches 4 px inside the top-left corner of on, moved from screen to root coordinates. With
    // on at (100, 300) and root at (0, 50), the touch lands at (104, 254).
    fun send(action: Int) = root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + 4F, at[1] + 4F, 0)
        .apply { offsetLocation(-base[0].toFloat(), -base[1].toFloat()) })
    send(MotionEvent.ACTION_DOWN)
    // Moves the looper clock on one second, so delayed tasks such as a long-press timeout come due
    // before the up event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    send(MotionEvent.ACTION_UP)
}

/** The first view under [root], itself included, that [match] accepts. */
fun findView(root: View, match: (View) -> Boolean): View? = when {
    match(root) -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findView(root.getChildAt(it), match) }
    else -> null
}

/** The first text view under [root] that shows [text]. */
fun findText(root: View, text: String): View? = findView(root) { it is TextView && it.text.toString() == text }
