/*
 * Routes whatever intent starts or re-delivers to this activity, then shows onboarding or the main
 * web screen. Both onCreate and onNewIntent funnel into launch, tagged with a LaunchFrom value. An
 * OPML content URI is forwarded to the importer and shared content to the note editor, and in both
 * cases the activity finishes; other view links are resolved through the deep-link router and the
 * activity keeps running. The remaining path either shows the welcome layout with a start button
 * or calls startIndex. startIndex picks welcome, splash or neither, installs a WebFragment and,
 * when the config is standalone, may run an upgrade check.
 */
package com.eldabex.page.base

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger

import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.config.AppConfigHolder
import app.config.ViewIds
import app.util.AppHelpers
import app.account2.AccountManager
import app.net.CheckUpgradeTask
import app.net.DownloadHelper
import app.deeplink.DeepLinkRouter
import app.deeplink.OnboardClickListener
import app.deeplink.SplashHider
import app.deeplink.SplashLoader
import app.deeplink.UpgradeResponseHandler
import app.deeplink.WelcomeFader
import app.web.refresh.WebFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Caller
import com.eldabex.api.CheckUpgradeResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.page.note.AddNoteActivity
import com.eldabex.page.opml.ImporterActivity
import com.eldabex.widget.webview.WebViewBridge
import com.eldabex.widget.webview.WebViewContext
import kotlin.jvm.internal.Ref

class LauncherActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Read by startDownloadUpgradeApp; nothing in this class assigns it, so a download is a no-op
     * until other code sets it.
     */
    var upgradeResponse: CheckUpgradeResponse? = null
    /**
     * Milliseconds before WelcomeFader runs in the standalone path of startIndex, so the welcome
     * layout stays up for 1.5 s.
     */
    private val durationShown = 1500L


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val logger = loggerTag
        if (Log.isLoggable(logger, Log.INFO)) {
            val msg = "relaunch with intent $intent"
            Log.i(logger, msg)
        }
        // A null intent is only logged.
        if (intent == null) return

        // ACTION_MAIN redeliveries are ignored; any other intent replaces getIntent, so launch
        // reads the new one rather than the original.
        if (intent.action != Intent.ACTION_MAIN) {
            setIntent(intent)
            launch(LaunchFrom.NewIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        val logger = loggerTag
        if (Log.isLoggable(logger, Log.INFO)) {
            val msg = "launch with intent " + intent + ", and state " + savedInstanceState
            Log.i(logger, msg)
        }
        // A non-null saved state means the system recreated the activity; Restore makes launch
        // skip intent routing, so a link or share is not handled a second time.
        launch(if (savedInstanceState == null) LaunchFrom.Intent else LaunchFrom.Restore)
    }

    private enum class LaunchFrom {
        Intent, Restore, NewIntent
    }


    /**
     * Lazily created on the first lookup; it maps view ids to views found in the current content
     * view.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Returns the cached view for the id, or finds it once and stores it, so repeated casts below
     * cost one lookup per id.
     */
    private fun findCachedView(viewId: Int): View? {
        return (viewCache
                ?: HashMap<Int, View>().also {
            viewCache = it
        })[viewId]
            ?: findViewById<View>(viewId).also { viewCache!![viewId] = it }
    }


    private fun launch(from: LaunchFrom) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            val msg = "intent is $intent, from $from"
            Log.i(tag, msg)
        }
        var finishAfterLaunch = false
        // Restore skips this block. return@run leaves only the block, so a VIEW intent with no
        // data string falls through to the normal welcome or index flow.
        if (from != LaunchFrom.Restore) run {
            val intentAction = intent.action
            if (intentAction == Intent.ACTION_VIEW) {
                val intentData = intent.data
                // Content-scheme data is handed to ImporterActivity as ACTION_PICK, and the
                // activity then finishes without showing its own UI.
                if (intentData?.scheme == ContentResolver.SCHEME_CONTENT) {
                    val tag = loggerTag
                    if (Log.isLoggable(tag, Log.INFO)) {
                        val msg = "intent open OPML $intent"
                        Log.i(tag, msg)
                    }
                    startActivity(
                        Intent(
                            Intent.ACTION_PICK,
                            intent.data!!,
                            this,
                            ImporterActivity::class.java
                        )
                    )
                    finishAfterLaunch = true
                } else {
                    val deepLink = intent.dataString ?: return@run
                    // A null result means the link matched nothing and the launcher just
                    // continues. A resolved intent is started with CLEAR_TOP and NEW_TASK, and the
                    // launcher still goes on to show its own screen.
                    val intent = DeepLinkRouter(deepLink).resolveIntent(this)
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }
            } else if (
                intentAction == Intent.ACTION_SEND ||
                intentAction == Intent.ACTION_SEND_MULTIPLE
            ) {
                val tag = loggerTag
                if (Log.isLoggable(tag, Log.INFO)) {
                    val msg = "intent send to $intent"
                    Log.i(tag, msg)
                }

                // The copy keeps the action, type and extras; only the target class changes to
                // AddNoteActivity.
                val intent = Intent(intent)
                intent.setClass(this, AddNoteActivity::class.java)
                startActivity(intent)
                finishAfterLaunch = true
            }
        }

        if (finishAfterLaunch) {
            finish()
            return
        }

        AppHelpers.markScreenShown(this, "/welcome/")
        val accountManager = AccountManager.instance
        // The index opens directly only when all three account flags are true, or when the config
        // skips onboarding.
        if (accountManager.isLogin && accountManager.isOnboarded && accountManager.isGuideFinished) {
            startIndex(from)
        } else {
            if (AppConfigHolder.config.skipsOnboarding()) {
                startIndex(from)
            } else
                (findCachedView(ViewIds.welcome) as ConstraintLayout).apply {
                    visibility = View.VISIBLE
                    (findCachedView(ViewIds.welcome) as ConstraintLayout).findViewById<ExtendedFloatingActionButton>(
                        ViewIds.action_start
                    ).apply {
                        visibility = View.VISIBLE
                        // Inside this apply, this is the start button, so the listener receives
                        // both the button and the activity.
                        setOnClickListener(OnboardClickListener(this, this@LauncherActivity))
                    }
                    WebViewBridge.preload(this@LauncherActivity)
                }
        }
    }

    private fun startIndex(from: LaunchFrom) {
        // Only a fresh launch shows welcome or splash; Restore and NewIntent hide both and go
        // straight to the web content.
        if (from == LaunchFrom.Intent) {
            if (AppConfigHolder.config.isStandalone()) {
                (findCachedView(ViewIds.welcome) as ConstraintLayout).apply {
                    visibility = View.VISIBLE
                    (findCachedView(ViewIds.splash) as ImageView).apply {
                        visibility = View.GONE
                    }
                    (findCachedView(ViewIds.welcome) as ConstraintLayout)
                        .postDelayed(WelcomeFader(this@LauncherActivity), durationShown)
                }
            } else {
                (findCachedView(ViewIds.welcome) as ConstraintLayout).apply {
                    visibility = View.GONE
                    (findCachedView(ViewIds.splash) as ImageView).apply {
                        visibility = View.VISIBLE
                    }
                    // The same BooleanRef, initially false, is passed to both SplashLoader and the
                    // SplashHider posted for 5000 ms, so the two share one flag.
                    val splash = Ref.BooleanRef().apply { element = false }
                    // Launched in GlobalScope, so the coroutine is not tied to this activity's
                    // lifecycle.
                    GlobalScope.launch(Pool.UI) {
                        SplashLoader(
                            PoolContext(this@LauncherActivity),
                            ApiRequest.Builder("/v2/publication.get").build(),
                            this@LauncherActivity,
                            splash
                        ).load()
                    }
                    (findCachedView(ViewIds.splash) as ImageView).postDelayed(
                        SplashHider(
                            this@LauncherActivity,
                            splash
                        ), 5000)
                }
            }
        } else {
            (findCachedView(ViewIds.welcome) as ConstraintLayout).apply {
                visibility = View.GONE
                (findCachedView(ViewIds.splash) as ImageView).apply {
                    visibility = View.GONE
                }

            }
        }
        val logger = loggerTag
        if (Log.isLoggable(logger, Log.INFO)) {
            val msg = "start init web view"
            Log.i(logger, msg)
        }


        // The fragment gets DeepLinkRouter.baseUrl under the "url" key and replaces whatever is in
        // R.id.container, which onBackPressed later reads as a WebViewContext.
        supportFragmentManager.beginTransaction().apply {
            val defaultUrl = DeepLinkRouter.baseUrl
            val fragment = WebFragment()
            Bundle().apply {
                putString("url", defaultUrl)
                fragment.arguments = this
            }
            replace(R.id.container, fragment, null)
            commit()
        }
        WebViewBridge.preload(this)

        if (AppConfigHolder.config.isStandalone()) {
            val upgradeListener = UpgradeResponseHandler(this)
            val caller = Caller(this, upgradeListener)
            // Twelve hours in milliseconds: 60*60*12*1000 = 43,200,000.
            val check = 60 * 60 * 12 * 1000L
            val shared = PreferenceManager.getDefaultSharedPreferences(this)
            // A missing key reads as 0, so the check always runs then. With a stored 1,000,000, it
            // runs only once currentTimeMillis exceeds 44,200,000. This class only reads the key.
            val date = shared.getLong("check-app-upgrade", 0)
            if (System.currentTimeMillis() > date + check) {
                GlobalScope.launch(Pool.UI) {
                    CheckUpgradeTask(
                        PoolContext(this@LauncherActivity),
                        ApiRequest.Builder("/v2/app.checkUpgrade").build(),
                        caller
                    ).run(this)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val logger = loggerTag
        if (Log.isLoggable(logger, Log.INFO)) {
            val msg = "choose receive event $requestCode $resultCode $data"
            Log.i(logger, msg)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Comparing with == true treats a null result like false, so unrecognised or denied
        // requests go to the superclass.
        if (DownloadHelper.onPermissionResult(requestCode, grantResults) == true) {
            startDownloadUpgradeApp()
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun startDownloadUpgradeApp() {
        // Returns without downloading when no upgrade response has been stored.
        val upgradeResponse = upgradeResponse ?: return
        // The enqueued download is labelled with the config's share title plus a fixed suffix.
        DownloadHelper.enqueueDownload(this, upgradeResponse.downloadUrl, "apk", AppConfigHolder.config.getShareTitle() + "安装包")
    }

    override fun onBackPressed() {
        (supportFragmentManager.findFragmentById(R.id.container)
                as WebViewContext?)?.let {
            // The fragment gets the first chance at the back press; the activity handles it only
            // when that returns false or the container holds no fragment.
            if (it.onBackPressed()) return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        AppHelpers.markScreenResumed(this)
    }

    /**
     * The getter recomputes the tag on every access, unlike VisualBoardActivity, which stores it
     * once.
     */
    override val loggerTag: String get() = AnkoLogger.getTag(LauncherActivity::class.java)
}
