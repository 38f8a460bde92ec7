/*
 * Sends the target as plain text through the system chooser, with the title as subject. The body
 * is the target's text, or else the title and url joined by a space with nulls skipped; for
 * example, with only a url it is just the url. The screen always finishes.
 */
package com.eldabex.page.share

import android.content.Intent
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget

/** Hands the target's text or link to another app through the system chooser. */
class ShareToOtherActivity : ShareActivity() {
    override val networkType: String get() = "other"

    override fun shouldFinish(shareTarget: ShareTarget): Boolean {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, shareTarget.title)
            putExtra(Intent.EXTRA_TEXT, shareTarget.text ?: listOfNotNull(shareTarget.title, shareTarget.url).joinToString(" "))
        }
        startActivity(Intent.createChooser(send, "分享到"))
        return true
    }
}
