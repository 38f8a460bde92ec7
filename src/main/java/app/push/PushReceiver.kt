/*
 * Receives MixPush events (a notification arriving, a notification click and a successful
 * registration) and only logs each one at INFO under this receiver's AnkoLogger tag. Nothing else
 * is done with them.
 */
package app.push

import android.content.Context
import android.util.Log
import com.mixpush.core.MixPushMessage
import com.mixpush.core.MixPushPlatform
import com.mixpush.core.MixPushReceiver
import org.jetbrains.anko.AnkoLogger

class PushReceiver : MixPushReceiver(), AnkoLogger {

    override fun onNotificationMessageArrived(context: Context?, message: MixPushMessage?) {
        val tag = loggerTag
        // Log.isLoggable checks the level configured for the tag, so these lines appear only when
        // INFO is enabled for it.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "arrive push $message")
        }
    }

    override fun onRegisterSucceed(context: Context?, registration: MixPushPlatform?) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "register success $registration")
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MixPushMessage?) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "click push $message")
        }
    }
}
