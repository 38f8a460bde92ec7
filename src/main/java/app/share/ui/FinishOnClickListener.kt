/*
 * Dialog button handler that closes the given share activity whichever button is pressed.
 */
package app.share.ui

import android.content.DialogInterface

class FinishOnClickListener(val activity: ShareActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.finish()
    }
}
