// Stand-in for Anko's intent, view and toast helpers (anko-commons / anko-sdk27 are not served):
// the members this app calls, written from its callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    Intent(this, T::class.java).apply { params.forEach { (k, v) -> putExtra(k, v) } }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(requireContext().intentFor<T>(*params))

/**
 * An unsupported type throws IllegalArgumentException here, where Anko throws AnkoException.
 */
fun Intent.putExtra(key: String, value: Any?): Intent = when (value) {
    null -> putExtra(key, null as String?)
    is String -> putExtra(key, value)
    is Int -> putExtra(key, value)
    is Long -> putExtra(key, value)
    is Boolean -> putExtra(key, value)
    is Float -> putExtra(key, value)
    is Double -> putExtra(key, value)
    is android.os.Parcelable -> putExtra(key, value)
    is java.io.Serializable -> putExtra(key, value)
    else -> throw IllegalArgumentException("extra $key has type ${value.javaClass}")
}

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id)!!
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

var ImageView.imageResource: Int
    @Deprecated("write only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException()
    set(value) = setImageResource(value)
