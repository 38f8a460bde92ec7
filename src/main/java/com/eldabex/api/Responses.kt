package com.eldabex.api

import android.content.Context

/** The app's upgrade offer: an upgrade is needed when the offered version is newer than the installed one. */
class CheckUpgradeResponse(
    val versionCode: Long = 0,
    val versionName: String = "",
    val downloadUrl: String = ""
) : ApiResult() {
    @Suppress("DEPRECATION")
    fun needUpgrade(context: Context): Boolean =
        versionCode > context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}

class PublicationResponse(val publication: Publication = Publication()) : ApiResult() {
    class Publication(val id: Long = 0, val name: String = "", val icon: String? = null, val config: Config? = null)
    class Config(val splashImage: String = "", val splashLink: String = "")
}
