// Stand-in for the Weibo SDK's share handler (the SDK is not served). As on a phone without the
// Weibo app, a share is handed to whatever takes Weibo's share intent, and its result is read
// from the answer that comes back: none means the share failed.
package com.sina.weibo.sdk.share

import android.app.Activity
import android.content.Intent
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage

interface WbShareCallback {
    fun onWbShareSuccess()
    fun onWbShareCancel()
    fun onWbShareFail()
}

class WbShareHandler(private val activity: Activity) {
    var registered = false
        private set

    fun registerApp() {
        registered = true
    }

    fun shareMessage(message: WeiboMultiMessage, onlyClient: Boolean) {
        val media = message.mediaObject
        val text = message.textObject?.text ?: listOfNotNull(media?.title, (media as? WebpageObject)?.actionUrl).joinToString(" ")
        val intent = Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Reads the share's outcome from Weibo's answer: code 0 shared, 1 cancelled, anything else or none failed. */
    fun doResultIntent(data: Intent?, callback: WbShareCallback) {
        when (data?.getIntExtra(EXTRA_ERRCODE, -1)) {
            0 -> callback.onWbShareSuccess()
            1 -> callback.onWbShareCancel()
            else -> callback.onWbShareFail()
        }
    }

    companion object {
        const val ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY"
        const val WEIBO_PACKAGE = "com.sina.weibo"
        const val EXTRA_ERRCODE = "_weibo_resp_errcode"
        const val REQUEST_CODE = 765
    }
}
