package app.analytics

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Holds Firebase.analytics together with the change-tracking fields from BaseTracker.
 */
class FirebaseTracker(
    application: Application
) : BaseTracker() {
    val firebase: FirebaseAnalytics = Firebase.analytics

}
