package app.account

import android.content.DialogInterface

/**
 * Listener for dialog buttons that need no action of their own.
 */
object NoOpClickListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
