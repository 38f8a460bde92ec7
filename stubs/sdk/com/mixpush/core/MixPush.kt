// Stand-in for the MixPush library (not served): a push service on this machine is absent, so
// every vendor provider reports itself unsupported except Xiaomi's, whose registration hands back a
// token made here. The members are those that app.push and FrappuccinoApp call.
package com.mixpush.core

import android.content.Context

enum class RegisterType { notification, passThrough, all }

class MixPushPlatform(val platformName: String, val regId: String) {
    override fun toString() = "MixPushPlatform($platformName, $regId)"
}

class MixPushMessage(val platform: String, val title: String?, val content: String?, val payload: String?)

interface MixPushLogger {
    fun log(tag: String?, message: String?)
    fun log(tag: String?, message: String?, throwable: Throwable?)
}

abstract class MixPushReceiver {
    open fun onRegisterSucceed(context: Context?, platform: MixPushPlatform?) {}
    open fun onNotificationMessageArrived(context: Context?, message: MixPushMessage?) {}
    open fun onNotificationMessageClicked(context: Context?, message: MixPushMessage?) {}
}

abstract class GetRegisterIdCallback {
    abstract fun callback(platform: MixPushPlatform?)
}

abstract class MixPushProvider {
    abstract val platformName: String
    abstract fun isSupport(context: Context): Boolean
    abstract fun register(context: Context, type: RegisterType)
    abstract fun getRegisterId(context: Context): String?
}

/** Where the client's events go: its receiver, and its log through the app's logger when one is set. */
class MixPushHandler {
    var receiver: MixPushReceiver? = null
    var customLogger: MixPushLogger? = null
    val logger: MixPushLogger = object : MixPushLogger {
        override fun log(tag: String?, message: String?) {
            customLogger?.log(tag, message)
        }

        override fun log(tag: String?, message: String?, throwable: Throwable?) {
            customLogger?.log(tag, message, throwable)
        }
    }
}

class MixPushClient private constructor() {
    val plugins = LinkedHashMap<String, MixPushProvider>()
    val handler = MixPushHandler()
    var notificationPlatform: MixPushProvider? = null
    var passThroughPlatform: MixPushProvider? = null

    /** Adds the provider of that class, if the class is there, under its platform name. */
    fun addPlatformProvider(className: String) {
        try {
            val provider = Class.forName(className).getDeclaredConstructor().newInstance() as MixPushProvider
            plugins[provider.platformName] = provider
        } catch (e: ReflectiveOperationException) {
            handler.logger.log("MixPush", "no provider $className", e)
        }
    }

    companion object {
        private val instance = MixPushClient()

        @JvmStatic
        fun getInstance(): MixPushClient = instance
    }
}

/** Asks the provider for its register id off the main thread and hands it to the callback. */
class GetRegisterIdAction(
    private val client: MixPushClient,
    private val provider: MixPushProvider,
    private val context: Context,
    private val callback: GetRegisterIdCallback
) : Runnable {
    override fun run() {
        val regId = provider.getRegisterId(context)
        client.handler.logger.log("MixPush", "register id of ${provider.platformName}: $regId")
        callback.callback(regId?.let { MixPushPlatform(provider.platformName, it) })
    }
}
