/*
 * Robolectric tests of the membership screens, driven end to end against a StandInServer. Each
 * test starts the server and signs in the default user, uid 1, as the tickets, subscriptions and
 * follows keyed by 1L show. It then drives real activities and fragments and checks both the views
 * and what the server recorded. Server maps such as tickets, subscriptions, memberships and orders
 * are seeded directly before the UI acts, and callsTo(path) lists the requests each path received.
 * Each later signIn replaces the signed-in user, and every step that depends on loading waits
 * through awaitMain with a condition instead of asserting at once.
 */
package app.account2

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.page.account.PreviewInvitationActivity
import com.eldabex.page.share.SavePosterActivity
import com.eldabex.support.findText
import android.widget.ImageView
import com.eldabex.page.account.MembershipActivity
import android.view.ViewGroup
import android.widget.TextView
import com.eldabex.R
import com.eldabex.page.account.InvitationsActivity
import com.eldabex.page.account.UnlockActivity
import com.eldabex.page.share.CopyLinkActivity
import com.eldabex.page.payment.CreateOrderActivity
import com.eldabex.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import app.deeplink.DeepLinkRouter
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MembershipUnlockTest {
    /**
     * A new server for each test, created in start and stopped in stop, so seeded maps never carry
     * over between tests.
     */
    private lateinit var server: StandInServer

    @Before
    fun start() {
        // The server must be running before signIn, which leaves uid 1 signed in for every test
        // unless a test signs in again.
        server = StandInServer().start()
        signIn(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun aWrongCodeIsRefusedAndASetOneUnlocksProThenTheInvitersPickedListIsSubscribedAndTheInviterFollowed() {
        // The inviter (uid 2) set the code and subscribes to one list.
        signIn(server, "13800000002")
        // tickets maps an invitation code to the uid that owns it, and the code typed below must
        // match this key exactly; the last signIn then makes uid 1 the invitee.
        server.tickets["MIAO2026"] = 2L
        server.subscriptions[2L] = mutableSetOf("feed-7")
        signIn(server)
        // A plain Activity only serves as the launcher: UnlockActivity.launch starts from it, and
        // the intent it started is read back with nextStartedActivity to build the real
        // UnlockActivity.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnlockActivity.launch(from)
        // visible() attaches the window, so clicks and layout work on the fragment's views.
        val unlock = Robolectric.buildActivity(UnlockActivity::class.java, shadowOf(from).nextStartedActivity).setup().visible().get()
        // A lambda rather than a value, so the fragment's view is looked up again on each call;
        // its !! and requireView throw until the fragment has a view, which is why the next line
        // waits with null checks first.
        val page = { unlock.supportFragmentManager.findFragmentById(R.id.content)!!.requireView() }
        awaitMain { unlock.supportFragmentManager.findFragmentById(R.id.content)?.view != null }
        // An unknown code must show the error text and leave isPro false; the same input and
        // button are then reused for the valid code.
        page().findViewById<TextInputEditText>(R.id.verify_code_input).setText("WRONG")
        page().findViewById<View>(R.id.unlock).performClick()
        awaitMain { page().findViewById<TextView>(R.id.error).visibility == View.VISIBLE }
        assertEquals("邀请码无效", page().findViewById<TextView>(R.id.error).text.toString())
        assertFalse(AccountManager.instance.isPro)
        // The wait is on the button's label changing, which marks the page's next stage; isPro is
        // asserted only after it.
        page().findViewById<TextInputEditText>(R.id.verify_code_input).setText("MIAO2026")
        page().findViewById<View>(R.id.unlock).performClick()
        awaitMain { page().findViewById<ExtendedFloatingActionButton>(R.id.unlock).text.toString() == "哦" }
        assertTrue(AccountManager.instance.isPro)
        // The same button now moves on to the inviter's lists; exactly one card is expected
        // because uid 2 was given one subscription, feed-7.
        page().findViewById<View>(R.id.unlock).performClick()
        // The inviter's lists are offered as cards to pick.
        awaitMain { page().findViewById<ViewGroup>(R.id.list_container)?.childCount == 1 }
        // The subtitle is read from the activity, not from the fragment's view.
        assertEquals("你的朋友公开了他/她的马克和笔记，关注后看他/她认为值得一读的好内容。", unlock.findViewById<TextView>(R.id.subtitle).text.toString())
        // A list card offers its own subscribe button too.
        page().findViewById<ViewGroup>(R.id.list_container).getChildAt(0).findViewById<View>(R.id.action_subscribe).performClick()
        // The card's own subscribe button sends subscription.add by itself, apart from the batch
        // request that action_main sends below.
        awaitMain { server.callsTo("/v2/user.subscription.add").isNotEmpty() }
        // Picking the card, choosing user_follow and pressing action_main end in one batch
        // request, after which uid 1 is subscribed to feed-7 and follows uid 2, stored as the
        // string "2".
        page().findViewById<ViewGroup>(R.id.list_container).getChildAt(0).performClick()
        page().findViewById<View>(R.id.user_follow).performClick()
        page().findViewById<View>(R.id.action_main).performClick()
        awaitMain { server.callsTo("/v2/user.subscription.batch").isNotEmpty() }
        assertEquals(setOf("feed-7"), server.subscriptions[1L])
        assertEquals(setOf("2"), server.follows[1L])
    }

    @Test
    fun theMembershipScreenShowsTheSignedInUser() {
        // The avatar is loaded asynchronously, so the test waits for any drawable and then checks
        // that it was made from ic_account.
        val activity = Robolectric.buildActivity(MembershipActivity::class.java).setup().visible().get()
        val avatar = activity.findViewById<ViewGroup>(R.id.avatar).findViewById<ImageView>(R.id.user_avatar)
        awaitMain { avatar.drawable != null }
        assertEquals(R.drawable.ic_account, shadowOf(avatar.drawable).createdFromResId)
    }

    @Test
    fun aCodeSetOnTheInvitationsScreenIsShownBackAndShared() {
        val activity = Robolectric.buildActivity(InvitationsActivity::class.java).setup().visible().get()
        // Returns null until the fragment exists and has a view, so the waits below can poll it
        // before the page is ready.
        val page = { activity.supportFragmentManager.findFragmentById(R.id.content)?.view }
        // Without a code of their own, the user is asked to set one first.
        awaitMain { page()?.findViewById<TextInputEditText>(R.id.ticket_code_input) != null }
        // This code is not in tickets yet; once saved, it is stored under the signed-in uid, 1.
        page()!!.findViewById<TextInputEditText>(R.id.ticket_code_input).setText("咖啡邀请")
        // The keyboard's Done asks to confirm the code as the save button does.
        page()!!.findViewById<TextInputEditText>(R.id.ticket_code_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Done opens the same confirmation dialog as the save button; here it is declined, and the
        // save below goes through action_save and that dialog's positive button.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        page()!!.findViewById<View>(R.id.action_save).performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Once saved, the page shows the code back, and tickets maps it to uid 1.
        awaitMain { page()?.findViewById<TextView>(R.id.code)?.text?.toString() == "咖啡邀请" }
        assertEquals(1L, server.tickets["咖啡邀请"])
        page()!!.findViewById<View>(R.id.action_share).performClick()
        // The share choices are an AlertDialog list picked by position: item 3 starts
        // CopyLinkActivity and item 2 SavePosterActivity, so reordering the options breaks these
        // checks.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() is AlertDialog }
        val sheet = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick with position and id 3 runs the list's item listener without a real
        // touch.
        sheet.listView.performItemClick(null, 3, 3)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(CopyLinkActivity::class.java.name, share.component?.className)
        // The copy-link target must carry the saved code as a quoted code field.
        assertTrue(share.getStringExtra("target")!!.contains("\"code\":\"咖啡邀请\""))
        // The poster is the invitation's share image from the share service.
        page()!!.findViewById<View>(R.id.action_share).performClick()
        // The second share opens a new dialog, and the earlier sheet may still be the latest one,
        // so the wait skips it.
        awaitMain { ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        val poster = shadowOf(activity).nextStartedActivity
        assertEquals(SavePosterActivity::class.java.name, poster.component?.className)
        assertTrue(poster.getStringExtra("target")!!.contains("/image2/share/app/invitepro/1/s"))
        // The preview shows the user's own card as a friend would see it.
        page()!!.findViewById<View>(R.id.action_preview).performClick()
        // The preview intent started by action_preview builds a real PreviewInvitationActivity;
        // with the saved code it shows user_container and keeps error hidden.
        val preview = Robolectric.buildActivity(PreviewInvitationActivity::class.java, shadowOf(activity).nextStartedActivity).setup().visible().get()
        awaitMain { preview.findViewById<View>(R.id.user_container)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, preview.findViewById<View>(R.id.error).visibility)
    }

    @Test
    fun aPreviewWithoutACodeSaysItCantBeLoaded() {
        // Built with no intent from the invitations page, so no code is given, and the page must
        // show its load-failure text in error.
        val preview = Robolectric.buildActivity(PreviewInvitationActivity::class.java).setup().visible().get()
        awaitMain { preview.findViewById<TextView>(R.id.error)?.visibility == View.VISIBLE }
        assertEquals("加载失败", preview.findViewById<TextView>(R.id.error).text.toString())
    }

    @Test
    fun aProPlusMembersHistoryShowsWhoUnlockedWithTheirCode() {
        // The same seeding as the unlock test: uid 2 owns the code, and uid 1 ends up signed in to
        // use it.
        signIn(server, "13800000002")
        server.tickets["MIAO2026"] = 2L
        signIn(server)
        var result: ApiResult? = null
        // useTicket is called on AccountManager directly, without UnlockActivity; the Caller
        // callback stores the result, and the wait needs only some result, not a successful one.
        AccountManager.instance.useTicket(RuntimeEnvironment.getApplication(), "MIAO2026", Caller(RuntimeEnvironment.getApplication()) { result = it })
        awaitMain { result != null }
        // memberships is keyed by phone; an expiry 86,400,000 ms (one day) from now keeps the
        // pro_plus membership current when it is queried.
        server.memberships["13800000002"] = mapOf("type" to "pro_plus", "expireTime" to System.currentTimeMillis() + 86_400_000L)
        // Back as the inviter, queryMembership fills accountInfo, and the screen is built only
        // once isProPlus is true so the history belongs to a pro_plus member.
        signIn(server, "13800000002")
        AccountManager.instance.queryMembership(RuntimeEnvironment.getApplication(), Caller(RuntimeEnvironment.getApplication()))
        awaitMain { AccountManager.instance.accountInfo.value?.membership?.isProPlus == true }
        val activity = Robolectric.buildActivity(MembershipActivity::class.java).setup().visible().get()
        // findText looks for the exact history line naming the invitee's phone, then for the +30
        // day entry, both made by uid 1 using uid 2's code.
        awaitMain { findText(activity.findViewById(R.id.history), "邀请 13800000001 解锁") != null }
        assertTrue(findText(activity.findViewById(R.id.history), "+30 天") != null)
    }

    @Test
    fun anOrderReachesWechatPayAndUnpaidLeavesTheAccountAsItWas() {
        // The intent from the checkout deep link for product 548 is used to build
        // CreateOrderActivity directly.
        val intent = DeepLinkRouter("qingmang://checkout/548").resolveIntent(RuntimeEnvironment.getApplication())
        // The controller is kept, not only the activity, so newIntent can deliver the payment
        // result later.
        val order = Robolectric.buildActivity(CreateOrderActivity::class.java, intent).setup().visible()
        val pay = order.get().findViewById<ExtendedFloatingActionButton>(R.id.action_main)
        awaitMain { pay.visibility == View.VISIBLE }
        assertEquals("微信支付", pay.text.toString())
        pay.performClick()
        // The order.pay request carries an id param; looking it up in server.orders shows that the
        // order paid is for product 548 from the link.
        awaitMain { server.callsTo("/v2/order.pay").isNotEmpty() }
        assertEquals(548L, server.orders.getValue(server.callsTo("/v2/order.pay").single().params["id"]!!).productId)
        // WeChat reports the payment back to its entry screen: here the user did not pay.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // WXPayEntryActivity receives the response directly, and ERR_USER_CANCEL is the unpaid
        // case.
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        // The entry screen passes the result on by starting an activity; handing that intent to
        // the order page with newIntent comes before the failure toast is checked.
        order.newIntent(shadowOf(entry).nextStartedActivity)
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast())
        // A cancelled payment must leave the account without pro.
        assertFalse(AccountManager.instance.isPro)
    }
}
