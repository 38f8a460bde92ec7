package app.push

import android.content.Context
import android.util.Log
import e.h.a.j_2
import e.h.a.l
import e.h.a.m_2
import org.jetbrains.anko.AnkoLogger

/**
 * Each callback only logs at INFO under this class's tag; nothing here acts on pushes or
 * registrations.
 */
class PushReceiver : m_2(), AnkoLogger {

    override fun a(context: Context?, message: j_2?) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "arrive push $message")
        }
    }

    override fun c(context: Context?, registration: l?) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "register success $registration")
        }
    }

    override fun b(context: Context?, message: j_2?) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "click push $message")
        }
    }
}
