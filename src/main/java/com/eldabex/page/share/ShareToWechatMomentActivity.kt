/*
 * Hands the target to shareToWechat with the Moment platform and finishes when that returns true.
 * It reports itself as "moment".
 */
package com.eldabex.page.share

import app.account2.WeChatShareHelper.SharePlatform
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget

/** Shares the target to WeChat Moments. */
class ShareToWechatMomentActivity : ShareActivity() {
    override val networkType: String get() = "moment"

    override fun shouldFinish(shareTarget: ShareTarget): Boolean = shareToWechat(shareTarget, SharePlatform.Moment)
}
