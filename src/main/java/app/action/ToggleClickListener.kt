/*
 * On a click, asks MarkActionManager to set id's mark to the opposite of the view's checked state;
 * the view itself is not changed here.
 */
package app.action

import android.view.View
import app.share.dialog.CheckableImageView
import com.eldabex.api.Caller

class ToggleClickListener(val view: CheckableImageView, val id: Long) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        MarkActionManager.instance.submit(id, !view.checked, Caller(view.context))
    }
}
