// Stand-in vendor providers of MixPush (see com/mixpush/core/MixPush.kt), at the class names that
// FrappuccinoApp registers: only Xiaomi's reports support; it registers by making a token.
@file:JvmName("Providers")
package com.mixpush.providers

import android.content.Context
import com.mixpush.core.MixPushClient
import com.mixpush.core.MixPushPlatform
import com.mixpush.core.MixPushProvider
import com.mixpush.core.RegisterType
import java.util.UUID

open class UnsupportedProvider(override val platformName: String) : MixPushProvider() {
    override fun isSupport(context: Context) = false
    override fun register(context: Context, type: RegisterType) {}
    override fun getRegisterId(context: Context): String? = null
}

open class TokenProvider(override val platformName: String) : MixPushProvider() {
    private var token: String? = null

    override fun isSupport(context: Context) = true

    override fun register(context: Context, type: RegisterType) {
        val regId = token ?: UUID.randomUUID().toString().also { token = it }
        MixPushClient.getInstance().handler.receiver?.onRegisterSucceed(context, MixPushPlatform(platformName, regId))
    }

    override fun getRegisterId(context: Context): String? = token
}
