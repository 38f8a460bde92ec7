// Stand-in for Google Analytics (play-services-analytics-impl is not served; an analytics service,
// not rebuilt): it hands out trackers made from a tracker resource and sends nothing.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor(val context: Context) {

    fun newTracker(configResId: Int): Tracker = Tracker(configResId)

    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): GoogleAnalytics =
            instance ?: GoogleAnalytics(context.applicationContext ?: context).also { instance = it }
    }
}

class Tracker internal constructor(val configResId: Int) {
    var exceptionReporting = false
        private set

    /**
     * Only keeps the flag; the library's Tracker installs an uncaught-exception reporter.
     */
    fun enableExceptionReporting(enable: Boolean) {
        exceptionReporting = enable
    }
}
