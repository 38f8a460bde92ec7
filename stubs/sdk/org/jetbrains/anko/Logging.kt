// Stand-in for Anko's logging (org.jetbrains.anko:anko-commons is not served): the members this
// app calls, written from its callers, logging through android.util.Log.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = getTag(javaClass)

    companion object {
        /** Log tags may be at most 23 characters. */
        fun getTag(clazz: Class<*>): String = clazz.simpleName.let { if (it.length <= 23) it else it.substring(0, 23) }
    }
}

private inline fun AnkoLogger.log(level: Int, message: () -> Any?, thr: Throwable?) {
    val tag = loggerTag
    if (!Log.isLoggable(tag, level)) return
    val text = message()?.toString() ?: "null"
    if (thr != null) Log.println(level, tag, text + '\n' + Log.getStackTraceString(thr)) else Log.println(level, tag, text)
}

fun AnkoLogger.verbose(message: Any?, thr: Throwable? = null) = log(Log.VERBOSE, { message }, thr)
fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) = log(Log.DEBUG, { message }, thr)
fun AnkoLogger.info(message: Any?, thr: Throwable? = null) = log(Log.INFO, { message }, thr)
fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) = log(Log.WARN, { message }, thr)
fun AnkoLogger.error(message: Any?, thr: Throwable? = null) = log(Log.ERROR, { message }, thr)

fun AnkoLogger.debug(message: () -> Any?) = log(Log.DEBUG, message, null)
fun AnkoLogger.info(message: () -> Any?) = log(Log.INFO, message, null)
fun AnkoLogger.warn(message: () -> Any?) = log(Log.WARN, message, null)
fun AnkoLogger.error(message: () -> Any?) = log(Log.ERROR, message, null)

/** A logger under a tag of the caller's choosing. */
fun AnkoLogger(tag: String): AnkoLogger = object : AnkoLogger {
    // Anko's version also asserts that the tag is at most 23 characters; this one takes any tag.
    override val loggerTag: String = tag
}
