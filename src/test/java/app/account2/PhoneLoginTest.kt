/*
 * Tests phone-number sign-in through AccountManager alone, with no screens: the texted
 * verification, the login with that code, keeping the account across a restart, and binding
 * another phone. Each test starts a server and puts a new AccountManager in instance, so no
 * sign-in carries over between tests. Calls go through await, which turns the callback-style
 * Caller API into a returned ApiResult, and the codes the server sent are read back from
 * server.textedCodes.
 */
package app.account2

import android.app.Application
import com.eldabex.FrappuccinoApp
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
    private lateinit var server: StandInServer
    /**
     * A getter, so each use fetches the current Robolectric application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val phone = "13800000000"

    @Before
    fun start() {
        server = StandInServer().start()
        // Replacing the singleton drops any account an earlier test left signed in.
        AccountManager.instance = AccountManager(app)
    }

    @After
    fun stop() = server.stop()

    /**
     * Calls the method with a Caller whose callback stores the result, then waits on the main
     * thread until the result is set; the final !! holds because awaitMain returns only once the
     * condition is true.
     */
    private fun await(call: (Caller) -> Unit): ApiResult {
        var result: ApiResult? = null
        call(Caller(app) { result = it })
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun theTextedCodeSignsTheUserIn() {
        // textedCodes keeps a list per phone, so last() is the code from this send; the same
        // second argument goes to both sendVerification and loginWithPhone.
        assertTrue(await { AccountManager.instance.sendVerification(phone, "beef", it) }.ok)
        val code = server.textedCodes.getValue(phone).last()
        assertTrue(await { AccountManager.instance.loginWithPhone(phone, "beef", code, it) }.ok)
        assertTrue(AccountManager.instance.isLogin)
        assertEquals(phone, AccountManager.instance.account.value?.user?.phone)
        // The phone login is sent with no token param.
        assertTrue(server.callsTo("/v1/account.authByPhone").single().params["token"] == null)
    }

    @Test
    fun aWrongCodeLeavesTheUserSignedOutWithTheServersReason() {
        await { AccountManager.instance.sendVerification(phone, "beef", it) }
        // Picks a code that surely differs from the texted one: 0001 when the texted code is 0000,
        // and 0000 otherwise.
        val wrong = if (server.textedCodes.getValue(phone).last() == "0000") "0001" else "0000"
        val result = await { AccountManager.instance.loginWithPhone(phone, "beef", wrong, it) }
        assertFalse(result.ok)
        // The failure text is the desc of the server's error.
        assertEquals("验证码不正确", result.error?.desc)
        assertFalse(AccountManager.instance.isLogin)
    }

    @Test
    fun theSignedInAccountSurvivesARestartUntilLogout() {
        await { AccountManager.instance.sendVerification(phone, "beef", it) }
        await { AccountManager.instance.loginWithPhone(phone, "beef", server.textedCodes.getValue(phone).last(), it) }
        // The app asks for a profile, and keeps an account across restarts only once it is filled.
        assertTrue(await { AccountManager.instance.updateProfile(mapOf("name" to "小明"), it) }.ok)
        (app as FrappuccinoApp).onCreate()
        // Running the application's onCreate a second time acts as the restart; the account read
        // back must still be signed in with the same phone.
        assertTrue(AccountManager.instance.isLogin)
        assertEquals(phone, AccountManager.instance.account.value?.user?.phone)
        // After logout, the same restart must find no account.
        AccountManager.instance.logout()
        (app as FrappuccinoApp).onCreate()
        assertFalse(AccountManager.instance.isLogin)
    }

    @Test
    fun aSignedInUserBindsThePhoneThatTheTextedCodeProves() {
        await { AccountManager.instance.sendVerification(phone, "beef", it) }
        await { AccountManager.instance.loginWithPhone(phone, "beef", server.textedCodes.getValue(phone).last(), it) }
        // The uid is kept to show that changing the phone leaves the same account.
        val uid = AccountManager.instance.getUid()
        // The new phone gets its own code, read from its own list in textedCodes.
        await { AccountManager.instance.sendVerification("13900000009", "cafe", it) }
        val result = await { AccountManager.instance.changePhone("13900000009", "cafe", server.textedCodes.getValue("13900000009").last(), it) }
        assertTrue(result.ok)
        assertEquals("13900000009", AccountManager.instance.account.value?.user?.phone)
        assertEquals(uid, AccountManager.instance.getUid())
    }
}
