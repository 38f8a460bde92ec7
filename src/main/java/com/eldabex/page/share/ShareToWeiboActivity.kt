/*
 * Shares a ShareTarget to Weibo: a web page when a URL is present, otherwise plain text, otherwise
 * the fallback text. For a web page with an imageUrl, the image is fetched with Picasso first.
 * Both the success and the failure path then send the page, with or without a thumbnail. Messages
 * go through a lazily registered WbShareHandler. Its result arrives in onActivityResult and is
 * routed to the WbShareCallback methods, each of which finishes the activity.
 */
package com.eldabex.page.share

import app.share.ui.ShareActivity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareCallback
import com.sina.weibo.sdk.share.WbShareHandler
import com.sina.weibo.sdk.utils.Utility
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.eldabex.action.ShareTarget

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class ShareToWeiboActivity : ShareActivity(), WbShareCallback, AnkoLogger {
    override fun shouldFinish(shareTarget: ShareTarget): Boolean {
        // A non-empty url takes priority, text is used only when url is null or empty, and
        // fallbackText only when text is empty too.
        if (!shareTarget.url.isNullOrEmpty()) {
            if (shareTarget.imageUrl.isNullOrEmpty()) {
                info { "image download skip" }
                sendWebPage(shareTarget.url, shareTarget.title, null)
            } else {
                // fetch image from shareTarget.imageUrl
                Picasso.get().load(shareTarget.imageUrl)
                    .resize(256, 256)
                    .centerCrop()
                    .into(object : Target {
                        // The target is also stored in imageTarget so it stays strongly referenced
                        // while loading, because Picasso holds targets only weakly; the loaded
                        // bitmap is already cropped to 256 by 256.
                        override fun onBitmapLoaded(
                            bitmap: Bitmap?,
                            from: Picasso.LoadedFrom?
                        ) {
                            info { "image download success" }
                            sendWebPage(
                                shareTarget.url,
                                shareTarget.title,
                                bitmap
                            )
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        }

                        // A failed download still shares the page, just without a thumbnail, so an
                        // image error does not stop the share.
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            info { "image download failed" }
                            sendWebPage(shareTarget.url, shareTarget.title, null)
                        }

                    }.also { imageTarget = it })
            }

        } else if (!shareTarget.text.isNullOrEmpty()) {
            sendText(shareTarget.text)
        } else if (!shareTarget.fallbackText.isNullOrEmpty()) {
            sendText(shareTarget.fallbackText)
        }
        // Every branch returns false, and finishing is left to the onWbShare callbacks; when url,
        // text and fallbackText are all empty, nothing is sent.
        return false
    }

    /**
     * Built on first use, so registerApp runs once per activity instance, on the first share or
     * result.
     */
    private val shareHandler by lazy {
        WbShareHandler(this).apply {
            registerApp()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the Weibo result to the handler with this activity as the callback, so it can
        // report through the onWbShare methods below.
        shareHandler.doResultIntent(data, this)
    }

    override fun onWbShareCancel() {
        info { "user cancel share to weibo" }
        finish()
    }

    override fun onWbShareFail() {
        info { "user fail share to weibo" }
        finish()
    }

    override fun onWbShareSuccess() {
        info { "user success share to weibo" }
        finish()
    }

    private fun sendText(text: String?) {
        val weiboMultiMessage = WeiboMultiMessage()
        weiboMultiMessage.textObject = TextObject().apply {
            this.text = text
        }
        shareHandler.shareMessage(weiboMultiMessage, false)
    }

    private fun sendWebPage(actionUrl: String?, title: String?, bitmap: Bitmap? = null) {
        val weiboMultiMessage = WeiboMultiMessage()
        weiboMultiMessage.mediaObject = WebpageObject().apply {
            // Each web page message gets a newly generated GUID as its identifier.
            identify = Utility.generateGUID()
            this.title = title
            this.actionUrl = actionUrl
            // The thumbnail is set only for a non-null bitmap; callers pass null when there is no
            // imageUrl or the download failed.
            bitmap?.let { setThumbImage(it) }
        }
        shareHandler.shareMessage(weiboMultiMessage, false)
    }

    override val networkType: String
        get() = "weibo"
}
