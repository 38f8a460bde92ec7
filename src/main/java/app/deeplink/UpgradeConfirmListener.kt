/*
 * Runs when the upgrade dialog's confirm button is clicked: it stores the upgrade response on the
 * launcher activity and starts the download.
 */
package app.deeplink

import android.content.DialogInterface
import app.net.DownloadHelper
import com.eldabex.api.ApiResult
import com.eldabex.api.CheckUpgradeResponse

class UpgradeConfirmListener(private val handler: UpgradeResponseHandler, private val result: ApiResult) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The cast throws unless the result is a CheckUpgradeResponse; UpgradeResponseHandler only
        // builds this listener after an is check.
        handler.activity.upgradeResponse = result as CheckUpgradeResponse
        // Without storage permission no download starts here, and only the stored response is left
        // behind.
        if (DownloadHelper.hasStoragePermission(handler.activity)) {
            handler.activity.startDownloadUpgradeApp()
        }
    }

}
