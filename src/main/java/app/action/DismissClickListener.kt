/*
 * Dialog button listener: kinds 0 and 1 do nothing on click, and any other kind throws. The
 * companion holds one shared instance of each valid kind.
 */
package app.action

import android.content.DialogInterface

class DismissClickListener(private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> return
            1 -> return
            else -> throw IllegalStateException()
        }
    }

    companion object {
        val cancelListener = DismissClickListener(0)
        val dismissListener = DismissClickListener(1)
    }
}
