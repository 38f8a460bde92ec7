/*
 * Keeps bridge code tied to this interface rather than to any one screen class.
 */
package com.eldabex.widget.webview

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

/** What hosts a web view for the JS bridge: its screen, its pull-down refresh, and back handling. */
interface WebViewContext {
    /** Gets true each time the user pulls the page down to refresh it. */
    val pullDownRefreshObserver: MutableLiveData<Boolean>

    /**
     * Both are nullable, so a caller must cope with a host that gives neither.
     */
    fun activity(): Activity?
    fun fragment(): Fragment?

    /** True when the page handled back itself. */
    fun onBackPressed(): Boolean

    fun startPullDownRefresh()
    fun stopPullDownRefresh()
}
