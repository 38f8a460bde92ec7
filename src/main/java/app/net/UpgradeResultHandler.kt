/*
 * Turns an upgrade-check result into a dialog and starts the check. checkUpgrade wires an
 * UpgradeResultHandler in as the Caller's callback and launches CheckUpgradeTask on Pool.UI in
 * GlobalScope. The launch is therefore tied to no lifecycle, and only the PoolContext liveness
 * checks stop a stale result.
 */
package app.net

import android.content.Context
import android.content.DialogInterface
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.eldabex.api.CheckUpgradeResponse

class UpgradeResultHandler (val context: Context): Function1<ApiResult, Unit> {
    override fun invoke(response: ApiResult) {
        // Any result that is not a CheckUpgradeResponse, or one whose needUpgrade is false, shows
        // the up-to-date dialog.
        if(response is CheckUpgradeResponse && response.needUpgrade(context)) {
            //show upgrade dialog
            startDialog(context)
                    .setTitle("有新版本可升级")
                    .setMessage("最新版本 ${response.versionName}")
                    .setNegativeButton("下次再说", DialogInterface.OnClickListener { _, _ -> })
                    .setPositiveButton("立刻下载", DownloadClickListener(this, response))
                    .create().show()
        } else {
            startDialog(context)
                    .setTitle("已经是最新版本")
                    .setPositiveButton("知道了", DialogInterface.OnClickListener { _, _ -> })
                    .create().show()
        }
    }
}

/** Asks the server for a newer version of the app, and shows the answer in a dialog. */
fun checkUpgrade(context: Context) {
    val caller = Caller(context, UpgradeResultHandler(context))
    GlobalScope.launch(Pool.UI) {
        CheckUpgradeTask(PoolContext(context), ApiRequest.Builder("/v2/app.checkUpgrade").build(), caller).run(this)
    }
}
