/*
 * Takes the result of an upgrade check and, if a newer version is required, shows a dialog with
 * the new version name, a do-nothing "later" button and a "download now" button.
 */
package app.deeplink

import app.net.startDialog
import com.eldabex.api.ApiResult
import com.eldabex.api.CheckUpgradeResponse
import com.eldabex.page.base.LauncherActivity

class UpgradeResponseHandler(val activity: LauncherActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        // Any other result type, or a response that says no upgrade is needed, shows nothing.
        if (result is CheckUpgradeResponse && result.needUpgrade(activity)) {
            activity.startDialog()
                    .setTitle("有新版本可升级")
                    .setMessage("最新版本 ${result.versionName}")
                    .setNegativeButton("下次再说", NoOpClickListener)
                    .setPositiveButton("立刻下载", UpgradeConfirmListener(this, result))
                    .create()
                    .show()
        }
    }
}
