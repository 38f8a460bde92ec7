/*
 * Requests a MixPush register id on a new background thread and hands the result to a
 * RegisterCallback that reports back through this client.
 */
package app.push

import android.content.Context
import com.mixpush.core.GetRegisterIdAction
import com.mixpush.core.MixPushClient
import org.jetbrains.anko.AnkoLogger

class PushClient(val application: Context) : AnkoLogger {

    fun login() {
        val client = MixPushClient.getInstance()
        val config = client.notificationPlatform
        val context = application.applicationContext
        val callback = RegisterCallback(this)

        if (config != null) {
            val action = GetRegisterIdAction(client, config, context, callback)
            Thread(action).start()
        } else {
            callback.callback(null)
        }
    }

    companion object {
        /**
         * Reading this before it is assigned throws, as for any lateinit property.
         */
        lateinit var instance: PushClient
    }
}
