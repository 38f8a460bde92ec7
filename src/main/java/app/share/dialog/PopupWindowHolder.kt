/*
 * Pairs an activity with an optional popup window, which other code sets and dismisses.
 */
package app.share.dialog

import org.jetbrains.anko.AnkoLogger

import android.app.Activity
import android.widget.PopupWindow

class PopupWindowHolder(
    val activity: Activity
) : AnkoLogger {
    override val loggerTag: String
        get() = AnkoLogger.getTag(PopupWindowHolder::class.java)

    var popupWindow: PopupWindow? = null
}
