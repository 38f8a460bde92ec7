package app.account2

import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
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
class MembershipUnlockTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
        server.tickets["MIAO2026"] = 999L
        signIn(server)
    }

    @After
    fun stop() = server.stop()

    private fun useTicket(ticket: String): ApiResult {
        val app = RuntimeEnvironment.getApplication()
        var result: ApiResult? = null
        AccountManager.instance.useTicket(app, ticket, Caller(app) { result = it })
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun aWrongCodeIsRefusedAndASetOneUnlocksPro() {
        val wrong = useTicket("WRONG")
        assertFalse(wrong.ok)
        assertEquals("邀请码无效", wrong.error?.desc)
        assertFalse(AccountManager.instance.isPro)
        assertTrue(useTicket("MIAO2026").ok)
        assertTrue(AccountManager.instance.isPro)
    }
}
