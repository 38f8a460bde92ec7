// Stand-in for Intercom's messaging SDK (not served; a sign-in and support service, not rebuilt):
// it keeps the identity it is given and the composer's last message, and talks to no server.
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor(val application: Application, val apiKey: String, val appId: String) {

    enum class Visibility { VISIBLE, GONE }

    var inAppMessageVisibility = Visibility.VISIBLE
        private set

    /** The registered user id; "" for an unidentified user, null before any registration or after logout. */
    var userId: String? = null
        private set

    /** The text the message composer was last opened with, or null if it never was. */
    var composerMessage: String? = null
        private set

    /**
     * Always 0 here; Intercom's SDK gives the count of unread conversations.
     */
    val unreadConversationCount: Int
        get() = 0

    fun setInAppMessageVisibility(visibility: Visibility) {
        inAppMessageVisibility = visibility
    }

    fun registerIdentifiedUser(registration: Registration) {
        userId = registration.userId
    }

    fun registerUnidentifiedUser() {
        userId = ""
    }

    fun logout() {
        userId = null
    }

    /**
     * Records the text instead of opening Intercom's composer screen.
     */
    fun displayMessageComposer(message: String?) {
        composerMessage = message.orEmpty()
    }

    companion object {
        private var client: Intercom? = null

        @JvmStatic
        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom(application, apiKey, appId)
        }

        @JvmStatic
        fun client(): Intercom = client ?: throw IllegalStateException("Intercom is not initialized")
    }
}
