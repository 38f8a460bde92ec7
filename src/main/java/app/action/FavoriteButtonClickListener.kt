/*
 * Toggles an item's marked state on click by submitting the opposite of the button's current mark,
 * then has AppHelpers refresh the button for that item.
 */
package app.action

import android.view.View
import com.google.android.material.button.MaterialButton
import com.eldabex.api.Caller
import app.util.AppHelpers

class FavoriteButtonClickListener(private val button: MaterialButton, private val itemId: Long) : View.OnClickListener {

    override fun onClick(v: View?) {
        MarkActionManager.instance.submit(itemId, !AppHelpers.isButtonMarked(button), Caller(button.context))
        AppHelpers.updateButtonMarked(button, itemId, true)
    }
}
