// Stand-in for the pieces of firebase-analytics-ktx that the app calls (the ktx artifact is not
// served): a builder of event parameters, and logEvent taking it, over the served FirebaseAnalytics.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * Takes only String values; the ktx builder also takes Long, Double and Bundle.
     */
    fun param(key: String, value: String) = bundle.putString(key, value)
}

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) =
    logEvent(name, ParametersBuilder().apply(block).bundle)
