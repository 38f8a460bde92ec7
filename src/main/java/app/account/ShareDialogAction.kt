/*
 * Offers an invitation's share destinations in a four-item dialog. Picking an item builds a
 * ShareTarget and starts ShareActivity with the destination activity that matches the item.
 */
package app.account

import android.content.DialogInterface
import android.view.View
import app.net.startDialog
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget
import com.eldabex.model.Invitation
import com.eldabex.page.share.CopyLinkActivity
import com.eldabex.page.share.SavePosterActivity
import com.eldabex.page.share.ShareToWechatMomentActivity
import com.eldabex.page.share.ShareToWechatSessionActivity
import kotlinx.coroutines.CoroutineScope

class ShareDialogAction(private val fragment: InvitationFragment, private val invitation: Invitation, private val inviteCode: String, private val shareUrl: String) {

    /**
     * Every option shares one ShareTarget of kind "code" built from the invitation id, caption and
     * invite code; WeChat gets the invitation's share image and the poster is that image. Only the
     * destination activity differs.
     */
    suspend fun invoke(scope: CoroutineScope, view: View) {
        // Item indexes map to the array order: 0 moments, 1 WeChat friend, 2 poster download and 3
        // copy.
        fragment.requireContext().startDialog()
            .setItems(arrayOf("朋友圈", "微信好友", "下载海报", "复制"), DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    0 -> {
                        // The activity is started from the clicked view's context, not from the
                        // fragment's.
                        view.context.startActivity(ShareActivity.createIntent(view.context, ShareTarget(
                            "code", invitation.id.toString(), caption = "邀请码",
                            text = inviteCode, textDesc = invitation.caption, code = inviteCode, shareImageUrl = shareUrl), ShareToWechatMomentActivity::class.java))
                    }
                    1 -> {
                        view.context.startActivity(ShareActivity.createIntent(view.context, ShareTarget(
                            "code", invitation.id.toString(), caption = "邀请码",
                            text = inviteCode, textDesc = invitation.caption, code = inviteCode, shareImageUrl = shareUrl), ShareToWechatSessionActivity::class.java))
                    }
                    3 -> {
                        view.context.startActivity(ShareActivity.createIntent(view.context, ShareTarget(
                            "code", invitation.id.toString(), caption = "邀请码",
                            text = inviteCode, textDesc = invitation.caption, code = inviteCode), CopyLinkActivity::class.java))
                    }
                    else -> {
                        view.context.startActivity(ShareActivity.createIntent(view.context, ShareTarget(
                            "code", invitation.id.toString(), caption = "邀请码",
                            text = inviteCode, textDesc = invitation.caption, code = inviteCode, posterUrl = shareUrl), SavePosterActivity::class.java))
                    }
                }
            }).show()
    }
}
