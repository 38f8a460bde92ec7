/*
 * Bootstraps the app's process-wide singletons when the main process starts. onCreate first
 * resolves the current process name and returns early in any other process. It then builds the
 * analytics tracker with a persisted device id and restores or clears the signed-in account.
 * Intercom and push registration are wired to the account state so they react to later logins.
 * Notification channels are created on API 26 and above, and the remaining managers are stored in
 * their companion instance fields last, so these fields are populated only in the main process.
 */
package com.eldabex

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.webkit.WebStorage
import app.config.AppConfigHolder
import app.account2.AccountManager
import app.action.ArticleReadManager
import app.action.FollowActionManager
import app.action.LikeActionManager
import app.action.MarkActionManager
import app.action.SubscriptionAction
import app.analytics.AnalyticsTracker
import app.intercom.IntercomManager
import app.intercom.UserLoginObserver
import app.net.getVersionName
import app.note.NoteManager
import app.push.LoggerAdapter
import app.push.LoginObserver
import app.push.PushClient
import app.push.PushReceiver
import app.ui.theme.ThemeHelper
import com.eldabex.account.AccountInfo
import com.mixpush.core.MixPushClient
import com.mixpush.core.MixPushProvider
import com.mixpush.core.RegisterType
import io.intercom.android.sdk.Intercom
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import kotlin.random.Random

class FrappuccinoApp : Application(), AnkoLogger {

    override fun onCreate() {
        super.onCreate()
        // Assigned before the process check, so FrappuccinoApp.instance is available in every
        // process even though the service singletons are not.
        instance = this

        // resolve and log current process name
        val appProcessName: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appProcessName = getProcessName()
        } else {
            // Kept when the reflective lookup fails, so a failed lookup is treated as the main
            // process and full initialization runs.
            var name = "com.eldabex"
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val method = activityThreadClass.getDeclaredMethod("currentProcessName")
                name = method.invoke(null).toString()
            } catch (e: Exception) {
                // ignore
            }
            appProcessName = name
        }
        if (Log.isLoggable(loggerTag, Log.INFO))
            Log.i(loggerTag, "current process ${appProcessName }")

        // only the main process initializes the app services
        if (appProcessName != "com.eldabex") {
            if (Log.isLoggable(loggerTag, Log.INFO))
                Log.i(loggerTag, "in other process, not init any. $appProcessName")
            return
        }

        // init global services
        val analytics = AnalyticsTracker(this, "magazine", getVersionName(this))
        var deviceId = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("deviceId", null)
        // A stored id is reused only if it has the 40-character shape produced below; a missing
        // value or any other length is replaced with a new id.
        if (deviceId != null && deviceId.length == 40) {
            analytics.info { "load udid $deviceId" }
        } else {
            // four random 32-bit hex parts followed by their sum modulo 2^32
            var udid = ""
            var sum = 0L
            for (i in 0 until 4) {
                // Each part lies in [0, 2^32), so it fits in eight hex digits and the sum of four
                // parts stays well within Long range.
                val part = Random.nextLong(0L, 4294967296L)
                sum += part
                udid += part.toString(16).padStart(8, '0')
            }
            // Four 8-digit parts plus an 8-digit checksum give 40 characters. Example: parts
            // ffffffff, 00000001, 0 and 0 sum to 0x100000000, so the checksum is 00000000.
            deviceId = udid + (sum % 4294967296L).toString(16).padStart(8, '0')
            analytics.info { "generate udid $deviceId" }
            PreferenceManager.getDefaultSharedPreferences(this)
                .edit().putString("deviceId", deviceId).apply()
        }
        analytics.udid = deviceId
        AnalyticsTracker.instance = analytics

        val accountManager = AccountManager(this)
        val accountPrefs = accountManager.context.getSharedPreferences("account", Context.MODE_PRIVATE)
        val forceClear: Boolean
        // When a completed profile is required, a missing or non-positive filled_profile value
        // forces a sign-out; otherwise the stored account is loaded.
        if (AppConfigHolder.isProfileRequired()) {
            val filledProfile = accountPrefs.getLong("filled_profile", 0L) > 0L
            accountManager.filledProfile = filledProfile
            forceClear = !filledProfile
        } else {
            forceClear = false
        }
        if (!forceClear) {
            val json = accountPrefs.getString("account", null)
            if (json != null) {
                // Malformed stored JSON is only logged, and accountState then receives no update
                // at all.
                try {
                    val info = accountManager.gson.fromJson(json, AccountInfo::class.java)
                    accountManager.info("load account success, ${info.user?.uid} login")
                    accountManager.accountState.update(info)
                } catch (e: Exception) {
                    accountManager.error("load account failed", e)
                }
            } else {
                accountManager.info("load account skip, not login")
            }
        } else {
            // Clears the in-memory state, the persisted account and all WebView storage together,
            // so no web session outlives the cleared account.
            accountManager.accountState.update(null)
            accountManager.clearStoredAccount()
            WebStorage.getInstance().deleteAllData()
            accountManager.info { "force clear account" }
        }
        accountManager.onboardVersion = accountPrefs.getInt("onboard_version", 0)
        // older installs only stored a boolean onboarding flag
        if (accountManager.onboardVersion < 2 && accountPrefs.getBoolean("onboard", false)) {
            // Example: stored version 0 with the legacy flag true becomes 1; a stored version of 2
            // or higher is kept regardless of the flag.
            accountManager.onboardVersion = 1
        }
        accountManager.onboardWandoujia = accountPrefs.getLong("onboard_wandoujia", -1L)
        accountManager.refresh(null)
        // Must be published before the Intercom and push steps below, which read
        // AccountManager.instance.
        AccountManager.instance = accountManager

        AnalyticsTracker.instance.sendEvent("launched", null)

        val intercomManager = IntercomManager(this)
        Intercom.initialize(intercomManager.application, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
        // In-app messages are hidden for the whole app session.
        Intercom.client().setInAppMessageVisibility(Intercom.Visibility.GONE)
        if (AccountManager.instance.isLoggedIn()) {
            intercomManager.syncIdentity()
        }
        // The observer is registered whatever the current login state, so later account state
        // changes reach Intercom. The immediate sync above covers an account already restored at
        // launch.
        AccountManager.instance.accountState.observe(UserLoginObserver(intercomManager))
        IntercomManager.instance = intercomManager

        // notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannelGroup(NotificationChannelGroup("subscribe", "\u8ba2\u9605"))
        }
        // The "subscribe" group created just above must exist before the star channel names it as
        // its group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val starChannel = NotificationChannel(
                "star", "\u8ba2\u9605\u5185\u5bb9\u66f4\u65b0", NotificationManager.IMPORTANCE_HIGH
            )
            starChannel.description = "\u52a0\u661f\u7684\u8ba2\u9605\u6e90\u66f4\u65b0\u901a\u77e5"
            starChannel.group = "subscribe"
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(starChannel)
            val opsChannel = NotificationChannel(
                "ops", "\u7cbe\u9009\u5185\u5bb9", NotificationManager.IMPORTANCE_DEFAULT
            )
            opsChannel.description = "\u7f16\u8f91\u6bcf\u65e5\u7cbe\u9009\u7684\u597d\u5185\u5bb9"
            // The ops channel stays ungrouped.
            opsChannel.group = null
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(opsChannel)
        }

        // push registration
        val pushClient = PushClient(this)
        val mixPush = MixPushClient.getInstance()
        mixPush.handler.receiver = PushReceiver()
        mixPush.handler.customLogger = LoggerAdapter(pushClient)
        val pushContext = pushClient.application
        val registerType = RegisterType.notification
        val packageName = pushContext.packageName
        val myPid = android.os.Process.myPid()
        var currentProcess = ""
        // Scans the running processes for this pid. If none matches, currentProcess stays empty
        // and registration is skipped, just as in a secondary process.
        for (processInfo in (pushContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .runningAppProcesses) {
            if (processInfo.pid == myPid) {
                currentProcess = processInfo.processName
            }
        }
        if (packageName != currentProcess) {
            mixPush.handler.logger.log("UnifiedPush", "\u53ea\u5141\u8bb8\u5728\u4e3b\u8fdb\u7a0b\u521d\u59cb\u5316")
        } else {
            mixPush.addPlatformProvider("com.mixpush.mi.MiPushProvider")
            mixPush.addPlatformProvider("com.mixpush.meizu.MeizuPushProvider")
            mixPush.addPlatformProvider("com.mixpush.huawei.HuaweiPushProvider")
            mixPush.addPlatformProvider("com.mixpush.oppo.OppoPushProvider")
            mixPush.addPlatformProvider("com.mixpush.vivo.VivoPushProvider")
            var supportedProvider: MixPushProvider? = null
            // Every provider except the default "mi" is tested. If several report support, the
            // last one in the map's key order is chosen.
            for (platform in mixPush.plugins.keys) {
                if (platform != "mi") {
                    val provider = mixPush.plugins[platform]
                    if (provider != null && provider.isSupport(pushContext)) {
                        supportedProvider = provider
                    }
                }
            }
            // If no other provider is supported, the default is used for notifications. If the
            // default is absent from the plugin map, an error is logged and nothing registers.
            val defaultProvider = mixPush.plugins["mi"]
            if (defaultProvider == null) {
                mixPush.handler.logger.log("UnifiedPush", "no support push sdk", Exception("no support push sdk"))
            } else if (supportedProvider == null) {
                mixPush.handler.logger.log("UnifiedPush", "register all " + defaultProvider.platformName)
                if ("mi".equals(null)) {
                    defaultProvider.register(pushContext, RegisterType.all)
                    mixPush.passThroughPlatform = defaultProvider
                } else {
                    defaultProvider.register(pushContext, registerType)
                }
                mixPush.notificationPlatform = defaultProvider
            } else {
                mixPush.handler.logger.log("UnifiedPush", "register notification " + supportedProvider.platformName)
                supportedProvider.register(pushContext, registerType)
                mixPush.notificationPlatform = supportedProvider
            }
        }
        // A signed-in user logs the push client in immediately; otherwise LoginObserver waits on
        // the account state for a later sign-in.
        if (AccountManager.instance.isLoggedIn()) {
            pushClient.login()
        } else {
            AccountManager.instance.accountState.observe(LoginObserver(pushClient))
        }
        PushClient.instance = pushClient

        // Each remaining manager gets the application as context and is published only after the
        // account, analytics, Intercom and push singletons are in place.
        NoteManager.instance = NoteManager(this)
        MarkActionManager.instance = MarkActionManager(this)
        SubscriptionAction.instance = SubscriptionAction(this)
        FollowActionManager.instance = FollowActionManager(this)
        LikeActionManager.instance = LikeActionManager(this)
        ArticleReadManager.instance = ArticleReadManager(this)
        ThemeHelper.instance = ThemeHelper(this)
    }

    companion object {
        /**
         * Set at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: FrappuccinoApp
    }
}
