/*
 * Toggles an item's marked state on click by submitting the opposite of the image's current mark,
 * then has AppHelpers refresh the image.
 */
package app.action

import android.view.View
import android.widget.ImageView
import com.eldabex.api.Caller
import app.util.AppHelpers

class FavoriteImageClickListener(private val imageView: ImageView, private val itemId: Long) : View.OnClickListener {

    override fun onClick(v: View?) {
        MarkActionManager.instance.submit(itemId, !AppHelpers.isMarked(imageView), Caller(imageView.context))
        AppHelpers.updateImageMarked(imageView, itemId, true)
    }
}
