/*
 * Tests how WXEntryActivity handles WeChat authorization answers: an agreed login, a refusal, a
 * refresh for a signed-in user and a handoff to binding. Each agreed case seeds server.wechatCodes
 * with a code mapped to a WeChat name, delivers a SendAuth.Resp carrying that code, waits until
 * the entry activity finishes, then checks the account or the started activity. The Resp state
 * picks the path: none for login, update for refresh, bind for the handoff to LoginActivity.
 */
package app.account2

import com.eldabex.account.AccountInfo
import com.eldabex.page.account.LoginActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.eldabex.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** WeChat's answers are delivered to WXEntryActivity as the WeChat SDK would deliver them. */
@RunWith(RobolectricTestRunner::class)
class WechatLoginTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun anAgreedAuthorizationLogsTheWechatUserIn() {
        // wechatCodes maps an auth code to the name the server reports for it, so the code in the
        // Resp must match this key.
        server.wechatCodes["wx-code-1"] = "微信咖啡客"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })
        // Finishing comes after the handler is done, so the account is checked only once
        // isFinishing is true.
        awaitMain { entry.isFinishing }
        assertEquals("微信咖啡客", AccountManager.instance.accountInfo.value?.user?.name)
        // Exactly one authByWx request was made, carrying the code from the Resp.
        assertEquals("wx-code-1", server.callsTo("/v1/account.authByWx").single().params["code"])
    }

    @Test
    fun aRefusedAuthorizationSaysSoAndLogsNobodyIn() {
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // There is no wait here: the toast, the signed-out state and finishing are all checked
        // right after onResp returns.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("授权失败，已取消", ShadowToast.getTextOfLatestToast())
        assertFalse(AccountManager.instance.isLogin)
        assertEquals(true, entry.isFinishing)
    }

    @Test
    fun anAgreedRefreshGivesTheSignedInUserTheirWechatNameAndBinding() {
        // The refresh starts from a signed-in account; with state update, the account takes the
        // WeChat name and isBindingWechat becomes true.
        signIn(server)
        server.wechatCodes["wx-code-2"] = "微信咖啡客"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-2"; state = "update" })
        awaitMain { entry.isFinishing }
        assertEquals("微信咖啡客", AccountManager.instance.accountInfo.value?.user?.name)
        assertTrue(AccountManager.instance.accountInfo.value!!.isBindingWechat)
    }

    @Test
    fun anAgreedBindingHandsTheWechatAccountToTheBindStep() {
        server.wechatCodes["wx-code-3"] = "微信咖啡客"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-3"; state = "bind" })
        awaitMain { entry.isFinishing }
        // With state bind, the handler starts LoginActivity with from set to bind and passes the
        // WeChat AccountInfo as a parcelable account extra.
        val bind = shadowOf(entry).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, bind.component?.className)
        assertEquals("bind", bind.getStringExtra("from"))
        assertEquals("微信咖啡客", bind.getParcelableExtra<AccountInfo>("account")?.user?.name)
    }
}
