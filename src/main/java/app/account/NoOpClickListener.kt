/*
 * Shared stateless dialog click listener whose onClick ignores every click, whatever the button
 * index.
 */
package app.account

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no op
    }
}
