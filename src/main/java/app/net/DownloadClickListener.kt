/*
 * Starts the APK download when the upgrade dialog's download button is pressed, with a title built
 * from the configured share title.
 */
package app.net

import android.content.DialogInterface
import com.eldabex.api.ApiResult
import com.eldabex.api.CheckUpgradeResponse
import app.config.AppConfigHolder

class DownloadClickListener (
        private val owner: UpgradeResultHandler,
        private val result: ApiResult
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The cast throws for any other ApiResult; UpgradeResultHandler only builds this listener
        // with a CheckUpgradeResponse.
        result as CheckUpgradeResponse
        DownloadHelper.enqueueDownload(owner.context, result.downloadUrl, "apk",
                "${AppConfigHolder.config.getShareTitle()}安装包")
    }
}
