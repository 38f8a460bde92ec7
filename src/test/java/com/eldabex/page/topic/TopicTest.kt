/*
 * Opens TopicActivity for topic 7 from its deep link and checks voting signed in and signed out,
 * plus a subscription sent from a screen that closes right away. Signed in, a vote is counted on
 * the server's first option and the note list ends without a loading row. Signed out, both voting
 * and adding a note start LoginActivity and nothing else. The tall window lets the topic's options
 * and notes lay out together.
 */
package com.eldabex.page.topic

import android.app.Activity
import android.os.Looper
import android.view.View
import app.action.SubscriptionAction
import com.eldabex.api.Caller
import org.junit.Assert.assertTrue
import android.widget.TextView
import com.eldabex.R
import app.deeplink.DeepLinkRouter
import com.eldabex.page.account.LoginActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.findText
import com.eldabex.support.findView
import com.eldabex.support.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class TopicTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /** Opens topic 7 from its deep link and waits for the option [text] to show. */
    private fun open(text: String): Pair<TopicActivity, View> {
        val intent = DeepLinkRouter("qingmang://topic/7").resolveIntent(RuntimeEnvironment.getApplication())!!
        val activity = Robolectric.buildActivity(TopicActivity::class.java, intent).setup().visible().get()
        var option: View? = null
        // Keeps the first view with the text found anywhere in the window, so the caller can click
        // the option directly.
        awaitMain { findText(activity.window.decorView, text)?.also { option = it } != null }
        return activity to option!!
    }

    @Test
    fun aTopicOpensWithItsInfoAndAVoteIsCounted() {
        signIn(server)
        val (activity, coffee) = open("咖啡")
        assertEquals("早上喝什么", (findText(activity.window.decorView, "早上喝什么") as TextView).text.toString())
        coffee.performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "已投票" }
        // The server's first option now counts one participant.
        assertEquals(1, server.topics.getAsJsonObject("7").getAsJsonArray("options")[0].asJsonObject["participantNumber"].asInt)
        // Once the notes have loaded, the list ends without a loading row.
        awaitMain { findView(activity.findViewById(R.id.recycler_view)) { it.id == R.id.message } == null }
    }

    @Test
    fun signedOutAVoteAsksForLogin() {
        val (activity, coffee) = open("咖啡")
        coffee.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The first option has no participantNumber field at all, so no vote reached the server.
        assertEquals(null, server.topics.getAsJsonObject("7").getAsJsonArray("options")[0].asJsonObject["participantNumber"])
        // Writing a note asks for login too, and opens no editor.
        activity.findViewById<View>(R.id.action_add).performClick()
        // Idling the main looper lets any queued start run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The previous read took the login intent off the queue; null now shows no editor was
        // started as well.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aSubscriptionSentAsItsScreenClosesStillReachesTheServer() {
        signIn(server)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        SubscriptionAction.instance.submit("feed-9", true, Caller(screen))
        // Finishing the screen right after submit shows the request does not need the Caller's
        // activity to stay alive.
        screen.finish()
        awaitMain { server.subscriptions[1L]?.contains("feed-9") == true }
        assertTrue(SubscriptionAction.instance.getStatus("feed-9"))
    }
}
