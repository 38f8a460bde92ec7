/*
 * Exercises settings and web screens end to end: clearing the cache, the about text's fallback to
 * a bundled asset, the help centre's guides for guests and Pro members, the JavaScript bridge of
 * WebActivity, audio played through that bridge, and the mark button on the visual board. A fresh
 * StandInServer runs around each test. Asynchronous results are awaited with awaitMain or by
 * idling the main looper, because work is posted rather than done inline. The web tests open
 * WebActivity with the intent DeepLinkRouter builds for the site's own page, so the bridge starts
 * out on a page of the app's site.
 */
package app.setting

import android.graphics.drawable.AnimatedVectorDrawable
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import app.account2.AccountManager
import app.deeplink.DeepLinkRouter
import com.eldabex.R
import com.eldabex.page.base.VisualBoardActivity
import com.eldabex.page.setting.HelpCenterActivity
import com.eldabex.page.setting.SettingsActivity
import com.eldabex.support.findText
import com.eldabex.page.topic.TopicActivity
import com.eldabex.page.web.WebActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.eldabex.support.signInAsPro
import com.eldabex.widget.webview.WebViewBridge
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.JsonObject
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import android.os.Looper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsWebAndBoardTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun clearingTheCacheEmptiesIt() {
        // The file sits in a subfolder of the cache directory, so clearing must remove nested
        // files and not only top-level ones.
        val cached = File(RuntimeEnvironment.getApplication().cacheDir, "images/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        settings.findPreference<androidx.preference.Preference>("clearCache")!!.performClick()
        // The confirmation toast marks the end of clearing, so the file is checked only after it
        // appears.
        awaitMain { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        assertFalse(cached.exists())
    }

    @Test
    fun aboutShowsTheBundledTextWhenTheOnlineOneCantBeHad() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().visible().get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        settings.findPreference<androidx.preference.Preference>("about")!!.performClick()
        // The fragment is looked up again on each poll, so it finds whatever fragment holds
        // R.id.settings once the about page is shown.
        val intro = { activity.supportFragmentManager.findFragmentById(R.id.settings)?.view?.findViewById<TextView>(R.id.intro) }
        // The longer timeout leaves room for the online attempt to fail before the bundled
        // about.txt is shown.
        awaitMain(20_000) { intro()?.text?.isNotEmpty() == true }
        assertEquals(RuntimeEnvironment.getApplication().assets.open("about.txt").reader().readText(), intro()!!.text.toString())
    }

    @Test
    fun theHelpCentreListsTheGuidesForTheAccountsMembership() {
        // A guest gets two guide sections, one of them with the given title.
        val guest = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.content)
        awaitMain { guest.childCount == 2 }
        assertTrue(findText(guest, "如何马克一段话") != null)
        signInAsPro(server)
        // The activity is built again after signInAsPro, and the membership now shows a single
        // section.
        val pro = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get().findViewById<LinearLayout>(R.id.content)
        awaitMain { pro.childCount == 1 }
        assertTrue(findText(pro, "Pro 会员能做什么") != null)
    }

    @Test
    fun aPageOnTheWebReadsTheUserAndNavigatesThroughTheBridge() {
        signIn(server)
        // The router's intent gives WebActivity the same extras a real link would.
        val activity = Robolectric.buildActivity(WebActivity::class.java,
            DeepLinkRouter("https://reader.example/me").resolveIntent(RuntimeEnvironment.getApplication())).setup().get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        // The bridge is registered on the WebView as the JavaScript interface named wx.
        val bridge = shadowOf(webView).getJavascriptInterface("wx") as WebViewBridge
        // Loading the URL the activity itself asked for puts the bridge on the app's own page,
        // where it may read the account.
        load(webView, shadowOf(webView).lastLoadedUrl)
        // The bridge answers with a JSON object whose token must be the signed-in account's token.
        val user = Gson().fromJson(bridge.getUserInfoSync(), JsonObject::class.java)
        assertEquals(AccountManager.instance.accountInfo.value!!.token, user["token"].asString)
        bridge.navigateTo("{\"url\": \"qingmang://topic/7\"}")
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals(TopicActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component?.className)
        // Another site's page reads no account and opens nothing, and no page reaches local files.
        load(webView, "https://other.example/")
        // Once another site's page is loaded, the bridge returns no token.
        assertEquals("{token:''}", bridge.getUserInfoSync())
        bridge.navigateTo("{\"url\": \"qingmang://topic/7\"}")
        // Idling runs any posted start first, so an empty queue proves nothing was opened.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
    }

    /** Loads [url] into [webView] as a browser would, telling its client of the page. */
    private fun load(webView: WebView, url: String) {
        // After this call the shadow runs the WebViewClient's page-start and page-finish callbacks
        // on each loadUrl, and idling delivers them before the caller reads the bridge.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPagesAudioPlaysFromTheBridgesThreadAndPlaysAgainAfterItEnds() {
        // The media player treats the URL as 1,000 ms of audio with no preparation delay, so 2
        // seconds of idle time passes its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/a.mp3"), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val activity = Robolectric.buildActivity(WebActivity::class.java,
            DeepLinkRouter("https://reader.example/me").resolveIntent(RuntimeEnvironment.getApplication())).setup().get()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("wx") as WebViewBridge
        // Each call runs on a new thread and is joined, so playAudio is entered off the main
        // thread, as a page's call would be.
        val play = { Thread { bridge.playAudio("{\"id\": \"a1\", \"url\": \"https://example.com/a.mp3\"}") }.apply { start(); join() } }
        play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a1", bridge.getPlayingAudioIdSync())
        // After 2 seconds, 1,000 ms past the start, completion must have cleared the playing id to
        // an empty string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("", bridge.getPlayingAudioIdSync())
        // A second play after completion must start over with the same id.
        play()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a1", bridge.getPlayingAudioIdSync())
    }

    @Test
    fun theVisualBoardsMarkButtonSwapsItsIcon() {
        val activity = Robolectric.buildActivity(VisualBoardActivity::class.java).setup().get()
        val button = activity.findViewById<ExtendedFloatingActionButton>(R.id.action_mark)
        // The first click must switch the icon to an AnimatedVectorDrawable, and the second must
        // switch it back to a non-animated icon that is still set.
        button.performClick()
        awaitMain { button.icon is AnimatedVectorDrawable }
        button.performClick()
        awaitMain { button.icon !is AnimatedVectorDrawable }
        assertTrue(button.icon != null)
    }
}
