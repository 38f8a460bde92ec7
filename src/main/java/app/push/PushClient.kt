package app.push

import android.content.Context
import e.h.a.f
import e.h.a.g
import org.jetbrains.anko.AnkoLogger

class PushClient(val application: Context) : AnkoLogger {

    fun login() {
        val client = g.b()
        val config = client.c
        val context = application.applicationContext
        val callback = RegisterCallback(this)

        // Without a config the callback gets null at once, so no device id is reported.
        if (config != null) {
            val action = f(client, config, context, callback)
            // Runs on a new thread so login returns without waiting.
            Thread(action).start()
        } else {
            callback.a(null)
        }
    }
}
