/*
 * Forwards MixPush library log calls to Android's log at INFO under the push client's logger tag,
 * and drops them when that tag is not loggable at INFO.
 */
package app.push

import android.util.Log
import com.mixpush.core.MixPushLogger

class LoggerAdapter(private val client: PushClient) : MixPushLogger {
    override fun log(tag: String?, message: String?) {
        val loggerTag = client.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "$tag $message")
        }
    }

    override fun log(tag: String?, message: String?, throwable: Throwable?) {
        val loggerTag = client.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            // The throwable is appended through its toString, so no stack trace is written.
            Log.i(loggerTag, "$tag $message $throwable")
        }
    }
}
