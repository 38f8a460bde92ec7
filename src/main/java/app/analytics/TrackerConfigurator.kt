/*
 * Sets up a Google Analytics tracker from the global_tracker XML resource with exception reporting
 * on, once per construction.
 */
package app.analytics

import android.app.Application
import com.google.android.gms.analytics.GoogleAnalytics
import com.eldabex.R

class TrackerConfigurator(
    application: Application,
) : BaseTracker() {
    val tracker: GoogleAnalytics = GoogleAnalytics.getInstance(application)

    init {
        tracker.newTracker(R.xml.global_tracker).enableExceptionReporting(true)
    }
}
