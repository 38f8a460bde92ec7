/*
 * Hosts the settings screen and keeps the toolbar title in step with the preference level shown.
 * onCreate puts SettingsFragment into the settings container. When a preference opens a
 * sub-screen, onPreferenceStartFragment copies that preference's title into the toolbar, and
 * onBackPressed restores the fixed root title before stepping back. Permission results go to
 * DownloadHelper first, and a true result reruns checkUpgrade.
 */
package com.eldabex.page.setting

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.config.ViewIds
import app.net.checkUpgrade
import app.net.DownloadHelper
import app.net.UpgradeResultHandler
import app.net.toStringOrEmpty
import app.setting.async.SettingsFragment
import app.util.AppHelpers
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger

class SettingsActivity : AppCompatActivity(), AnkoLogger, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    override fun onBackPressed() {
        // Checking isLoggable first skips building the message when INFO logging is off for the
        // AnkoLogger tag.
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "fragment is back ${supportFragmentManager.fragments.size}")
        }
        // Resets to the root title on every back press, undoing the title set in
        // onPreferenceStartFragment.
        findViewById<Toolbar>(ViewIds.toolbar)?.title = "设置"
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat?, pref: Preference?): Boolean {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "fragment changed, $pref")
        }
        // pref!! throws if the callback receives a null preference.
        val title = pref!!.title.toStringOrEmpty()
        findViewById<Toolbar>(ViewIds.toolbar)?.title = title
        // Returning false reports the switch as not handled here and leaves the fragment change to
        // the preference library.
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Comparing with true makes a null result count as false, so only an explicit true reruns
        // the upgrade check; every other result goes to the default handler.
        if (DownloadHelper.onPermissionResult(requestCode, grantResults) == true) {
            checkUpgrade(this)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after the first start.
        AppHelpers.markScreenResumed(this)
    }
}
