/*
 * Sends each app analytics event to two places. sendEvent builds one ordered map of standard
 * fields plus the caller's fields, posts it as JSON to the log endpoint through SendLogCoroutine,
 * and mirrors it to Firebase Analytics. trackItem, recordException and trackScreen only choose the
 * action and fields. The stored screen name is shared state added to every later event, and the
 * Firebase user id and user properties are pushed only when their value changes.
 */
package app.analytics

import android.app.Application
import android.content.Context
import app.account2.AccountManager
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.Gson
import com.eldabex.api.ApiRequest
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Membership
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class AnalyticsTracker(
    private val application: Application,
    private val product: String,
    private val version: String
) : AnkoLogger {
    private val gson = Gson()
    /**
     * Last non-empty name given to setScreenName; once set, it is attached to every later event as
     * screen_name.
     */
    private var screenName: String? = null
    /**
     * Sent as the udid field of every event, and stays empty until a caller assigns it.
     */
    var udid = ""
    /**
     * Constructing the configurator sets up Google Analytics as a side effect. Kotlin runs
     * initialisers in declaration order, so this block runs before firebaseTracker exists.
     */
    init {
        TrackerConfigurator(application)
    }
    private val firebaseTracker = FirebaseTracker(application)


    fun trackItem(action: String, itemType: String, itemId: String) {
        val fields = mapOf(
            "item_id" to itemId,
            "item_type" to itemType
        )
        sendEvent(action, fields)
    }

    fun sendEvent(
        action: String,
        fields: Map<String, String>?
    ) {
        // Insertion order is kept, and caller fields are put last, so a caller field with a
        // standard key replaces that key. For example, fields {"event":"x"} with action "y" sends
        // event x to both backends.
        val event = LinkedHashMap<String,String>().apply {
            put("udid", udid)
            if (AccountManager.instance.isLogin())
                put("uid", AccountManager.instance.getUid().toString())
            put("app_id", "com.eldabex")
            put("app_version", version)
            put("platform", "android")
            screenName?.let { put("screen_name", it) }
            put("event", action)
            fields?.let { putAll(it) }
        }
        info { "send event $event" }
        // The single event is wrapped in a one-element list, so the events param is a JSON array.
        val events = gson.toJson(listOf(event))

        val body = ApiRequest.Builder().apply {
            method = Method.POST
            path = "/v1/log.send"
            params = mapOf(
                "product" to product,
                "events" to events
            )
        }.build()

        val context = PoolContext<Context>(application)
        // Started on the UI pool, and this call does not wait for it. SendLogCoroutine moves the
        // blocking request to the network pool.
        GlobalScope.launch(Pool.UI) {
            SendLogCoroutine(context, body, this@AnalyticsTracker, event).sendToLogServer()
        }

        firebaseTracker.run {
            val eventName = event["event"]
            if (eventName.isNullOrEmpty()) {
                info { "action ignore send to firebase, $event" }
            } else {
                val uid = event["uid"]
                // When no user is logged in, the uid key is absent, so uid is null and Firebase is
                // given an empty user id.
                if (uid != lastUid) {
                    lastUid = uid
                    firebase.setUserId(lastUid ?: "")
                }
                val membershipType = AccountManager.instance.accountInfo.value
                    ?.membership?.typeHasExpired ?: Membership.TYPE_GUEST
                if (membershipType != lastMembership) {
                    lastMembership = membershipType
                    firebase.setUserProperty("membership_type", lastMembership)
                }
                val profileType = AccountManager.instance.accountInfo.value
                    ?.user?.openType?: "none"
                if (profileType != lastProfileType) {
                    lastProfileType = profileType
                    firebase.setUserProperty("profile_type", lastProfileType)
                }
                // firebase 只记录 udid 的前 16 位
                firebase.setUserProperty("udid", event["udid"]?.take(16))
                info {"action $eventName send to firebase, $event"}

                // These keys are left out of the Firebase parameters; uid and udid reach Firebase
                // through the user id and user property instead.
                val exclude = setOf(
                    "event", "uid", "udid"
                )

                val filter = EventBundleFilter(event, exclude)
                // 页面事件在 firebase 中记为 screen_view
                if (eventName == "page") {
                    firebase.logEvent("screen_view", filter)
                } else {
                    firebase.logEvent(eventName, filter)
                }
            }
        }
    }


    /** Reports an exception the app caught, as an event. */
    fun recordException(e: Throwable) {
        sendEvent("exception", mapOf("message" to e.toString()))
    }

    fun trackScreen(screenName: String?) {
        info { "try to screen $screenName"}
        setScreenName(screenName)
        // Checks the stored field, not the argument. A null or empty name therefore still sends a
        // page event if an earlier name is stored.
        if (this.screenName.isNullOrEmpty()) return
        sendEvent("page", null)
    }

    fun setScreenName(screenName: String?) {
        if (screenName.isNullOrEmpty()) return
        this.screenName = screenName
    }

    companion object {
        /**
         * Must be assigned before first access, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AnalyticsTracker
    }
}
