/*
 * Records the coroutine scope and view it is invoked with, then dismisses the holder's current
 * popup, if there is one.
 */
package app.share.dialog

import android.view.View
import kotlinx.coroutines.CoroutineScope

class PopupDismissContinuation(
    private val owner: PopupWindowHolder
) {
    lateinit var scope: CoroutineScope
    lateinit var view: View

    operator fun invoke(scope: CoroutineScope, view: View) {
        this.scope = scope
        this.view = view

        owner.popupWindow?.dismiss()
    }
}
