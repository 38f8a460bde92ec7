/*
 * Hands the target to shareToWechat with the Wechat platform and finishes when that returns true.
 * It reports itself as "wechat".
 */
package com.eldabex.page.share

import app.account2.WeChatShareHelper.SharePlatform
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget

/** Shares the target to a WeChat chat. */
class ShareToWechatSessionActivity : ShareActivity() {
    override val networkType: String get() = "wechat"

    override fun shouldFinish(shareTarget: ShareTarget): Boolean = shareToWechat(shareTarget, SharePlatform.Wechat)
}
