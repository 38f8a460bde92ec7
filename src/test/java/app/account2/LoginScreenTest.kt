/*
 * Drives the account screens under Robolectric against StandInServer, which records the codes it
 * texts, the calls it gets, and the profiles and uploads it stores. Each test gets a new server
 * from start and has it stopped by stop. signInOnTheLoginScreen walks the phone sign-in to a
 * signed-in account, and fillTheProfileButTheSchool fills the profile form that follows. Tests
 * chain them, act on views found by id, wait with awaitMain for each result to show, then check
 * both the screens and what the server received.
 */
package app.account2

import android.app.Activity
import androidx.preference.Preference
import app.account.BindWechatFragment
import com.eldabex.page.web.WebActivity
import com.eldabex.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.android.controller.ActivityController
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.net.Uri
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.eldabex.page.account.AccountActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.deeplink.DeepLinkRouter
import com.eldabex.page.account.WandoujiaLoginActivity
import com.eldabex.support.signIn
import org.robolectric.RuntimeEnvironment
import app.account.PhoneLoginFragment
import com.eldabex.R
import com.eldabex.page.account.LoginActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.findText
import com.eldabex.support.findView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /** Signs [phone] in on the login screen opened [from] somewhere, as its owner would with the texted code. */
    private fun signInOnTheLoginScreen(phone: String, from: String = "other", lists: Array<String> = emptyArray(), users: Array<String> = emptyArray()): ActivityController<LoginActivity> {
        // A plain activity serves only to call LoginActivity.start. The intent it fires is taken
        // from its shadow and used to build the real login screen, so the screen gets the from,
        // lists and users that start puts in.
        val start = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginActivity.start(start, from, lists, users)
        val controller = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(start).nextStartedActivity).setup().visible()
        val login = controller.get()
        // The fragment is read afresh on each call, since the login screen replaces the fragment
        // in R.id.content as its steps go by.
        val step = { login.supportFragmentManager.findFragmentById(R.id.content) }
        awaitMain { step()?.view?.findViewById<View>(R.id.login_phone) != null }
        step()!!.requireView().findViewById<View>(R.id.login_phone).performClick()
        awaitMain { step() is PhoneLoginFragment && step()!!.view != null }
        val page = step()!!.requireView()
        page.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        page.findViewById<TextInputEditText>(R.id.phone_number_input).setText(phone)
        // The keyboard's Done comes with no key event, and leaves the sending to the button.
        page.findViewById<TextInputEditText>(R.id.phone_number_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Pressing the button makes the server text a code to this phone, which it records under
        // the phone in textedCodes.
        page.findViewById<View>(R.id.action_main).performClick()
        awaitMain { page.findViewById<View>(R.id.frame_login).visibility == View.VISIBLE }
        page.findViewById<TextInputEditText>(R.id.verify_code_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        // last() takes the newest code if several were texted, and getValue throws if none was,
        // failing the test here. No button is pressed afterwards; typing the code is enough for
        // the sign-in awaited next.
        page.findViewById<TextInputEditText>(R.id.verify_code_input).setText(server.textedCodes.getValue(phone).last())
        awaitMain { AccountManager.instance.isLogin }
        return controller
    }

    /** Fills the profile form but its school, as its owner would; the answer finds a field by its label. */
    private fun fillTheProfileButTheSchool(login: LoginActivity): (String) -> View {
        val form = { login.supportFragmentManager.findFragmentById(R.id.content)?.view?.findViewById<LinearLayout>(R.id.form) }
        // The form has five fields: the four filled below plus the school.
        awaitMain { (form()?.childCount ?: 0) == 5 }
        // Returns the form child whose subtree holds a TextInputLayout whose hint equals label
        // exactly; first throws if no child matches.
        fun field(label: String) = (0 until form()!!.childCount).map { form()!!.getChildAt(it) }
            .first { findView(it) { v -> v is TextInputLayout && v.hint == label } != null }
        // Calls the select's item-click listener directly, as a tap on that item would, so the
        // listener must already be set.
        fun pick(select: AutoCompleteTextView, position: Int) = select.onItemClickListener.onItemClick(null, select, position, 0)
        field("名字").findViewById<TextInputEditText>(R.id.text_input).setText("栩栩")
        pick(field("性别").findViewById(R.id.text_select), 1)
        field("年龄").findViewById<TextInputEditText>(R.id.text_input).setText("28")
        // The city takes two picks, first_select then second_select. With index 1 in each, and
        // index 1 for gender, the submit test expects women and the city in its map to be sent.
        pick(field("城市").findViewById(R.id.first_select), 1)
        pick(field("城市").findViewById(R.id.second_select), 1)
        return ::field
    }

    @Test
    fun aPhoneAndItsTextedCodeSignInFromTheLoginScreen() {
        signInOnTheLoginScreen("13800000002").get()
        assertEquals("13800000002", AccountManager.instance.account.value?.user?.phone)
        assertTrue(server.callsTo("/v1/account.authByPhone").isNotEmpty())
    }

    @Test
    fun theProfileFormAfterASignInRefusesAnEmptyFieldAndSendsAFullOne() {
        val login = signInOnTheLoginScreen("13800000003").get()
        val field = fillTheProfileButTheSchool(login)
        val submit = login.findViewById<View>(R.id.action_main)
        submit.performClick()
        // The error on the school field appears while no profile update has reached the server,
        // which is checked next.
        awaitMain { (field("学校") as TextInputLayout).error != null }
        assertEquals("必须填写学校", (field("学校") as TextInputLayout).error.toString())
        assertTrue(server.callsTo("/v2/user.profile.update").isEmpty())
        field("学校").findViewById<TextInputEditText>(R.id.text_input).setText("咖啡学院")
        submit.performClick()
        awaitMain { AccountManager.instance.filledProfile }
        val sent = mapOf("name" to "栩栩", "gender" to "women", "age" to "28", "city" to "宁波", "school" to "咖啡学院")
        // single() requires exactly one stored profile, and filterKeys ignores any stored keys
        // outside the expected ones.
        assertEquals(sent, server.profiles.values.single().filterKeys { it in sent })
    }

    @Test
    fun aProfileTheServerRefusesComesBackAsOneEmptyForm() {
        // From here on, every profile update gets a busy failure.
        server.route("/v2/user.profile.update") { server.fail("busy", "稍后再试") }
        val login = signInOnTheLoginScreen("13800000003").get()
        val field = fillTheProfileButTheSchool(login)
        field("学校").findViewById<TextInputEditText>(R.id.text_input).setText("咖啡学院")
        login.findViewById<View>(R.id.action_main).performClick()
        val form = login.supportFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById<LinearLayout>(R.id.form)
        // Waits until the typed name is gone from the form or the form has grown. Asserting five
        // children then rules out a second form appended beside the first.
        awaitMain { findText(form, "栩栩") == null || form.childCount > 5 }
        assertEquals(5, form.childCount)
    }

    @Test
    fun theOnboardingLoginBindsWechatFillsTheProfileAndEndsWithTheChoicesOnTheHomePage() {
        // Opening from onboard with list feed-7 and user 2 is what the asserts at the end check:
        // both land in the server's subscriptions and follows for user 1.
        val controller = signInOnTheLoginScreen("13800000001", "onboard", arrayOf("feed-7"), arrayOf("2"))
        val login = controller.get()
        val page = { login.supportFragmentManager.findFragmentById(R.id.content)!!.requireView() }
        awaitMain { login.supportFragmentManager.findFragmentById(R.id.content) is BindWechatFragment && page().findViewById<View>(R.id.frame_wait_bind).isShown }
        // WeChat's answer reaches its entry, and the entry's intent reaches the waiting login screen (singleTask).
        server.wechatCodes["wx-bind"] = "微信咖啡客"
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // onResp gets a successful auth answer directly, and wechatCodes lets the server resolve
        // its code wx-bind to the WeChat name shown next.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-bind"; state = "bind" })
        awaitMain { entry.isFinishing }
        // newIntent on the held controller reaches the existing login screen rather than building
        // another.
        controller.newIntent(shadowOf(entry).nextStartedActivity)
        assertTrue(page().findViewById<View>(R.id.frame_confirm_bind).isShown)
        assertEquals("微信咖啡客", page().findViewById<TextView>(R.id.bind_user_name).text.toString())
        assertEquals("13800000001", page().findViewById<TextView>(R.id.bind_phone_number).text.toString())
        page().findViewById<View>(R.id.action_main).performClick()
        val field = fillTheProfileButTheSchool(login)
        field("学校").findViewById<TextInputEditText>(R.id.text_input).setText("咖啡学院")
        login.findViewById<View>(R.id.action_main).performClick()
        awaitMain { login.isFinishing }
        assertEquals(setOf("feed-7"), server.subscriptions[1L])
        assertEquals(setOf("2"), server.follows[1L])
        assertEquals(WebActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(AccountManager.instance.accountInfo.value!!.isBindingWechat)
        assertTrue(AccountManager.instance.filledProfile)
        // A new account screen must show the binding from the server; its bindWechat setting's
        // title changes once that has loaded.
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().visible().get()
        val settings = account.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        awaitMain { settings.findPreference<Preference>("bindWechat")?.title == "微信号" }
        assertEquals("微信咖啡客", settings.findPreference<Preference>("bindWechat")!!.summary)
    }

    @Test
    fun aMigrationLoginRefusesAWrongPasswordAndMovesTheOldAccountWithTheRightOne() {
        // The server keeps an old account with its password and the old id 77, which a successful
        // move reports back as the string 77.
        server.oldAccounts["old@example.com"] = "right-pass" to 77L
        signIn(server)
        // The screen is opened from a deep link resolved by DeepLinkRouter, as it would be from
        // outside the app.
        val intent = DeepLinkRouter("qingmang://migrate").resolveIntent(RuntimeEnvironment.getApplication())
        val migrate = Robolectric.buildActivity(WandoujiaLoginActivity::class.java, intent).setup().visible().get()
        val page = { migrate.supportFragmentManager.findFragmentById(R.id.content)?.view }
        awaitMain { page()?.findViewById<View>(R.id.username) != null }
        val form = page()!!
        form.findViewById<TextInputEditText>(R.id.username).setText("old@example.com")
        form.findViewById<TextInputEditText>(R.id.password).setText("wrong")
        form.findViewById<View>(R.id.action_main).performClick()
        // A wrong password shows the error text and leaves the form in place for another try.
        awaitMain { form.findViewById<View>(R.id.error).visibility == View.VISIBLE }
        assertEquals("账号登录失败", form.findViewById<TextView>(R.id.error).text.toString())
        form.findViewById<TextInputEditText>(R.id.password).setText("right-pass")
        form.findViewById<View>(R.id.action_main).performClick()
        awaitMain { server.migrations.isNotEmpty() }
        assertEquals("77", server.migrations.values.single())
    }

    @Test
    fun anIntroANameAndAnAvatarReachTheServerAndComeBackOnTheAccountScreen() {
        signIn(server)
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().visible().get()
        val settings = account.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val intro = { settings.findPreference<EditTextPreference>("intro")!! }
        // callChangeListener runs the preference's change listener as if the user had saved this
        // text, without opening its dialog.
        intro().callChangeListener("每天一杯咖啡")
        awaitMain { intro().summary == "每天一杯咖啡" }
        assertEquals("每天一杯咖啡", server.callsTo("/v1/account.updateProfile").single().params["desc"])
        account.findViewById<View>(R.id.name).performClick()
        awaitMain { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputEditText>(R.id.reply)!!.setText("咖啡人")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { account.findViewById<TextView>(R.id.name).text.toString() == "咖啡人" }
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "me.png")
        // A real 2 by 2 PNG supplies the bytes to compare with what the server stored.
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", photo)
        account.findViewById<View>(R.id.avatar).performClick()
        awaitMain { shadowOf(account).peekNextStartedActivityForResult() != null }
        // Passing back the intent that was started lets Robolectric match the result to its
        // request; the data is the file's URI, as a picker would return it.
        shadowOf(account).receiveResult(shadowOf(account).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        awaitMain { AccountManager.instance.accountInfo.value?.user?.avatar?.contains("/uploads/") == true }
        // The last path segment of the avatar URL is the server's key for the upload.
        val key = AccountManager.instance.accountInfo.value!!.user!!.avatar!!.substringAfterLast('/')
        assertTrue(photo.readBytes().contentEquals(server.uploads.getValue(key)))
    }
}
