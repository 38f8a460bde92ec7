package app.analytics

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Holds the app's FirebaseAnalytics together with the change-tracking fields from BaseTracker.
 */
class FirebaseTracker(
    application: Application
) : BaseTracker() {
    val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(application)

}
