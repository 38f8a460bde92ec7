/*
 * Each subclass names a networkType and picks one image URL from the share target: the poster, the
 * screenshot or the share image. The shared shouldFinish closes at once when there is no URL. It
 * keeps the screen open while storage permission is missing. Otherwise it queues a jpg download
 * through DownloadHelper and closes.
 */
package com.eldabex.page.share

import app.net.DownloadHelper
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget

/**
 * Saves one picture of the target to the phone, once storage may be written; until the user
 * answers the permission request the screen stays open.
 */
abstract class SaveImageActivity : ShareActivity() {
    abstract fun imageUrl(shareTarget: ShareTarget): String?

    override fun shouldFinish(shareTarget: ShareTarget): Boolean {
        // With no URL there is nothing to save, so the screen finishes before any permission is
        // asked for.
        val url = imageUrl(shareTarget) ?: return true
        if (!hasStoragePermission()) return false
        DownloadHelper.enqueueDownload(this, url, "jpg")
        return true
    }
}

/** Saves the target's poster. */
class SavePosterActivity : SaveImageActivity() {
    override val networkType: String get() = "poster"
    override fun imageUrl(shareTarget: ShareTarget) = shareTarget.posterUrl
}

/** Saves the target as one long screenshot. */
class SaveScreenshotActivity : SaveImageActivity() {
    override val networkType: String get() = "screenshot"
    override fun imageUrl(shareTarget: ShareTarget) = shareTarget.screenshotUrl
}

/** Saves a picture the user pressed on. */
class DownloadImageActivity : SaveImageActivity() {
    override val networkType: String get() = "image"
    override fun imageUrl(shareTarget: ShareTarget) = shareTarget.shareImageUrl
}
