/*
 * Syncs the user's identity through IntercomManager, then opens an empty Intercom message composer
 * and reports the click as handled.
 */
package app.setting.async

import androidx.preference.Preference
import app.intercom.IntercomManager
import io.intercom.android.sdk.Intercom

object FeedbackClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        IntercomManager.instance.syncIdentity()
        Intercom.client().displayMessageComposer("")
        return true
    }
}
