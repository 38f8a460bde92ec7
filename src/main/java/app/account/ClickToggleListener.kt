/*
 * Click listener that asks the given UnlockFragment to toggle, always passing true.
 */
package app.account

import android.view.View

class ClickToggleListener(private val controller: UnlockFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        controller.toggle(true)
    }
}
