package app.net

import android.content.Context
import android.content.DialogInterface
import com.eldabex.api.ApiResult
import com.eldabex.api.CheckUpgradeResponse

class UpgradeResultHandler (val context: Context): Function1<ApiResult, Unit> {
    override fun invoke(response: ApiResult) {
        if(response is CheckUpgradeResponse && response.needUpgrade(context)) {
            //show upgrade dialog
            startDialog(context)
                    .f("有新版本可升级")
                    .c("最新版本 ${response.versionName}")
                    .d("下次再说", DialogInterface.OnClickListener { _, _ -> })
                    .e("立刻下载", DownloadClickListener(this, response))
                    .create().show()
        } else {
            startDialog(context)
                    .f("已经是最新版本")
                    .e("知道了", DialogInterface.OnClickListener { _, _ -> })
                    .create().show()
        }
    }
}
