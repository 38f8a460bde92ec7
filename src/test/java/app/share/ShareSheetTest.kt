/*
 * Drives the share sheet of article 1001 and checks what each of its actions does. The helper
 * share opens the article through DeepLinkRouter, opens the sheet from the content fragment's
 * share menu item, taps the action with the given caption and returns the intent that tap started.
 * Each test then builds the target activity named in that intent and checks what it produced: the
 * clipboard text, the system chooser, a DownloadManager request, a result-driven share, or a call
 * through the WeChat SDK. Server calls are read back from the StandInServer that is started and
 * stopped around each test.
 */
package app.share

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import app.deeplink.DeepLinkRouter
import app.share.dialog.ShareDialog
import com.eldabex.R
import com.eldabex.page.article.ArticleActivity
import com.eldabex.page.share.ShareToWechatSessionActivity
import com.eldabex.standin.StandInServer
import com.squareup.picasso.PicassoProvider
import com.eldabex.support.awaitMain
import com.tencent.mm.opensdk.utils.ILog
import com.tencent.mm.opensdk.utils.Log
import java.io.ByteArrayOutputStream
import android.graphics.Bitmap
import com.eldabex.support.findText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareSheetTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /** Opens the share sheet of article 1001 from its menu and taps the action called [caption]. */
    private fun share(caption: String): Intent {
        val intent = DeepLinkRouter("qingmang://article/1001").resolveIntent(RuntimeEnvironment.getApplication())!!
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().visible().get()
        // The content fragment has to have a view before its menu item can act on the article.
        awaitMain { activity.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        // The share item is handed straight to the fragment's onOptionsItemSelected, bypassing the
        // toolbar menu.
        activity.supportFragmentManager.findFragmentById(R.id.container)!!.onOptionsItemSelected(RoboMenuItem(R.id.share))
        awaitMain { activity.supportFragmentManager.fragments.any { it is ShareDialog && it.view != null } }
        val sheet = activity.supportFragmentManager.fragments.first { it is ShareDialog }.requireView()
        // The caption's text view may not be clickable itself, so the walk goes up through its
        // parents to the first view with a click listener.
        findText(sheet, caption)!!.let { generateSequence(it) { v -> v.parent as? View } }
            .first { it.hasOnClickListeners() }.performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent as it is read, so the same poll keeps it in
        // started.
        awaitMain { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun copyPutsTheArticlesTextWithItsUrlOnTheClipboard() {
        // An article's share target carries its link inside the text, so the sheet offers to copy text.
        val target = share("复制文本")
        // The action's activity is built from the class named in the intent's component, with that
        // intent as its own.
        Robolectric.buildActivity(Class.forName(target.component!!.className).asSubclass(Activity::class.java), target).setup()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().contains("articles/1001"))
    }

    @Test
    fun moreOpensTheSystemChooser() {
        val target = share("更多分享方式")
        val activity = Robolectric.buildActivity(Class.forName(target.component!!.className).asSubclass(Activity::class.java), target).setup().get()
        // The action activity starts a chooser whose EXTRA_INTENT carries text that contains the
        // article's link.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("articles/1001"))
    }

    @Test
    fun aShareWithoutATargetShowsTheFailure() {
        // Started with no extras, the activity shows the failure toast and finishes.
        val activity = Robolectric.buildActivity(ShareToWechatSessionActivity::class.java).setup().get()
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savePosterDownloadsTheArticlesPosterFromTheShareService() {
        val app = RuntimeEnvironment.getApplication()
        // The storage permission is granted up front, so saving goes straight to the download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val target = share("保存海报")
        val activity = Robolectric.buildActivity(Class.forName(target.component!!.className).asSubclass(Activity::class.java), target).setup().get()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Exactly one download is queued, and its URI lies under the share-image path for article
        // 1001.
        assertEquals(1, downloads.requestCount)
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().contains("/image2/share/WECHAT_APP_ID/article2/1001/"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun weiboGetsTheArticlesTextAndItsAnswerClosesTheShare() {
        val target = share("微博")
        val activity = Robolectric.buildActivity(Class.forName(target.component!!.className).asSubclass(Activity::class.java), target).setup().get()
        // The text goes out through startActivityForResult, and the activity stays open until the
        // result arrives.
        val sent = shadowOf(activity).nextStartedActivityForResult
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("articles/1001"))
        assertTrue(!activity.isFinishing)
        // An OK result with error code 0 must close the activity.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, Intent().putExtra("_weibo_resp_errcode", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aWechatChatGetsTheArticlesShareImageFromTheShareServiceAndTheSdkKeepsItWithoutWechat() {
        // The host starts the app's providers, Picasso's among them, as it launches the app.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.eldabex.com.squareup.picasso")
        // The server answers the share-image request with a 300 by 300 PNG.
        server.shareImage = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val sdkErrors = mutableListOf<String>()
        // Only the SDK's error lines are kept; the test waits on these to learn that the request
        // reached sendReq.
        Log.setLogImpl(object : ILog {
            override fun v(tag: String?, msg: String?) {}
            override fun d(tag: String?, msg: String?) {}
            override fun i(tag: String?, msg: String?) {}
            override fun w(tag: String?, msg: String?) {}
            override fun e(tag: String?, msg: String?) { sdkErrors += msg.orEmpty() }
        })
        val target = share("微信聊天")
        val activity = Robolectric.buildActivity(Class.forName(target.component!!.className).asSubclass(Activity::class.java), target).setup().get()
        // Picasso hands its results over in batches after a short delay, so the clock moves on as it waits.
        awaitMain { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); sdkErrors.any { it.startsWith("sendReq") } }
        assertTrue(server.calls.any { it.path.startsWith("/image2/share/WECHAT_APP_ID/article2/1001/") })
        // Without the WeChat app on this machine, the SDK takes the message and sends nothing.
        assertTrue(sdkErrors.contains("sendReq failed for wechat app signature check failed"))
        // No toast may appear, so the SDK's refusal is not shown as a failed share.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
