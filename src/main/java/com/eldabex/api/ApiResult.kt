/*
 * Defines the shape every API answer shares and the single Moshi instance that parses them. Also
 * declares a holder that pairs a Context with an optional result callback.
 */
package com.eldabex.api

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** An error as the server or the request routine reports it: type such as "network_error", desc for people. */
data class ErrorInfo(val type: String = "", val desc: String? = null)

/** What every API answer holds; each *Response adds its own fields. */
open class ApiResult {
    /**
     * Stays false unless the parsed JSON sets it; the request routines also set it false on
     * failure.
     */
    var ok: Boolean = false
    var error: ErrorInfo? = null
    var nextUrl: String? = null
    @Transient
    var rawJson: String? = null

    companion object {
        /**
         * One shared Moshi, built with the Kotlin reflection factory, so constructor defaults fill
         * keys that are absent. Moshi caches the adapters it builds.
         */
        @JvmField
        val jsonParser: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }
}

/** A screen or component waiting for a result, and what to run with it. */
class Caller(val context: Context, val callback: ((ApiResult) -> Unit)? = null)
