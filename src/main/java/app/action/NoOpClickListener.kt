/*
 * Dialog button listener whose click does nothing; one shared instance serves every caller.
 */
package app.action

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // no-op
    }
}
