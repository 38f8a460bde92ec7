package app.account2

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import app.account.PhoneLoginFragment
import com.eldabex.R
import com.eldabex.page.account.LoginActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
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

    @Test
    fun aPhoneAndItsTextedCodeSignInFromTheLoginScreen() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginActivity.start(from, "other")
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(from).nextStartedActivity).setup().visible().get()
        val step = { login.supportFragmentManager.findFragmentById(R.id.content) }
        awaitMain { step()?.view?.findViewById<View>(R.id.login_phone) != null }
        step()!!.requireView().findViewById<View>(R.id.login_phone).performClick()
        awaitMain { step() is PhoneLoginFragment && step()!!.view != null }
        val phone = step()!!.requireView()
        phone.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        phone.findViewById<TextInputEditText>(R.id.phone_number_input).setText("13800000002")
        phone.findViewById<View>(R.id.action_main).performClick()
        awaitMain { phone.findViewById<View>(R.id.frame_login).visibility == View.VISIBLE }
        phone.findViewById<TextInputEditText>(R.id.verify_code_input).setText(server.textedCodes.getValue("13800000002").last())
        awaitMain { AccountManager.instance.isLogin }
        assertEquals("13800000002", AccountManager.instance.account.value?.user?.phone)
        assertTrue(server.callsTo("/v1/account.authByPhone").isNotEmpty())
    }
}
