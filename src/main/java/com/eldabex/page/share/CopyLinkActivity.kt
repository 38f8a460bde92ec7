/*
 * Copies the share target's text, or its url when there is no text, using the title as the clip
 * label, then shows a toast.
 */
package com.eldabex.page.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget

/** Puts the target's text, or else its link, on the clipboard. */
class CopyLinkActivity : ShareActivity() {
    override val networkType: String get() = "copy"

    override fun shouldFinish(shareTarget: ShareTarget): Boolean {
        // With neither text nor url, nothing is copied and no toast is shown, but the screen still
        // finishes.
        val text = shareTarget.text ?: shareTarget.url ?: return true
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(shareTarget.title, text))
        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show()
        return true
    }
}
