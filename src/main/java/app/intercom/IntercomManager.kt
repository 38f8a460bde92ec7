/*
 * Keeps Intercom's registered user in step with the logged-in account, and opens Intercom's
 * message composer.
 */
package app.intercom

import android.app.Application
import app.account2.AccountManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration

class IntercomManager(val application: Application) {

    private var lastUserId: String? = null


    /**
     * Returns early when the uid equals the last one synced. A missing uid becomes an empty string
     * and registers an unidentified user.
     */
    fun syncIdentity() {
        val uid = AccountManager.instance.getUid()?.toString() ?: ""
        if (lastUserId == uid) return
        lastUserId = uid

        if (uid.isEmpty()) {
            Intercom.client().registerUnidentifiedUser()
        } else {
            Intercom.client().registerIdentifiedUser(
                Registration.create().withUserId(lastUserId!!)
            )
        }
    }

    fun openMessageComposer(mark: String?) {
        syncIdentity()
        // Identity is synced first so the message is tied to the current user.
        Intercom.client().displayMessageComposer(mark)
    }

    companion object {
        lateinit var instance: IntercomManager
    }
}
