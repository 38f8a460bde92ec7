/*
 * Checks the identity the app sends out: the push registration sent after sign-in, the analytics
 * event logged for the launch screen, and the user id Intercom holds across a logout. Each test
 * runs against a fresh StandInServer and reads back the calls it recorded. awaitMain polls until
 * the expected call shows up before the test inspects it.
 */
package app.push

import app.account2.AccountManager
import app.analytics.AnalyticsTracker
import app.deeplink.DeepLinkRouter
import com.eldabex.page.base.LauncherActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.mixpush.core.MixPushClient
import io.intercom.android.sdk.Intercom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushAndIdentityTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun aLoginSendsThePushTokenWithTheUsersToken() {
        signIn(server)
        awaitMain { server.callsTo("/v2/push.register").isNotEmpty() }
        // single fails if the registration went out more than once for one login.
        val call = server.callsTo("/v2/push.register").single()
        // The !! fails the test if MixPush has chosen no notification platform; device_id must
        // equal that platform's register id.
        val provider = MixPushClient.getInstance().notificationPlatform!!
        assertEquals(provider.getRegisterId(RuntimeEnvironment.getApplication()), call.params["device_id"])
        assertEquals(AccountManager.instance.accountInfo.value!!.token, call.params["token"])
    }

    @Test
    fun theLaunchScreenIsLoggedWithTheDeviceId() {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        // Each log.send call carries an events parameter holding a JSON array, and single expects
        // exactly one event per call. It is a lambda so every poll sees calls recorded since the
        // last one.
        val events = { server.callsTo("/v1/log.send").map { Gson().fromJson(it.params["events"], JsonArray::class.java).single().asJsonObject } }
        awaitMain { events().any { it["screen_name"]?.asString == "/welcome/" } }
        val event = events().first { it["screen_name"]?.asString == "/welcome/" }
        assertEquals("page", event["event"].asString)
        // The device id must be 40 characters long and must be the same value the event carries.
        assertEquals(40, AnalyticsTracker.instance.udid.length)
        assertEquals(AnalyticsTracker.instance.udid, event["udid"].asString)
    }

    @Test
    fun feedbackAfterALogoutGoesOutWithoutTheUsersIdentity() {
        signIn(server)
        val uid = AccountManager.instance.getUid().toString()
        assertEquals(uid, Intercom.client().userId)
        // Logging out must clear Intercom's user id to an empty string. A feedback link resolved
        // afterwards still hands its message to the composer.
        AccountManager.instance.logout()
        DeepLinkRouter("qingmang://feedback?message=hello").resolveIntent(RuntimeEnvironment.getApplication())
        assertEquals("", Intercom.client().userId)
        assertEquals("hello", Intercom.client().composerMessage)
    }
}
