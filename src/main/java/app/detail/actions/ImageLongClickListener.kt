/*
 * Handles a long press on an image by opening a dialog with one download item. Choosing that item
 * (index 0) starts ShareActivity with an image ShareTarget, built from the image's source, which
 * must be non-null. Returning true marks the long click as consumed.
 */
package app.detail.actions

import android.view.View
import app.net.startDialog
import app.share.ui.ShareActivity
import com.eldabex.action.ShareTarget
import com.eldabex.page.fragment.FragmentDetailActivity
import com.eldabex.page.share.DownloadImageActivity
import com.eldabex.raml.model.HImage

class ImageLongClickListener(private val activity: FragmentDetailActivity, private val image: HImage) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        activity.startDialog()
            .setItems(arrayOf("下载")) { _, which ->
                if (which == 0) {
                    activity.startActivity(ShareActivity.createIntent(activity, ShareTarget(type = "image", shareImageUrl = image.source!!), DownloadImageActivity::class.java))
                }
            }
            .show()
        return true
    }
}
