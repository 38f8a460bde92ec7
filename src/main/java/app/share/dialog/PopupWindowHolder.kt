package app.share.dialog

import android.app.Activity
import android.widget.PopupWindow
import j.a.a.a.g1.l.w0
import x.b.a.d

class PopupWindowHolder(
    private val activity: Activity
) : d {
    override val loggerTag: String
        get() = w0.a(PopupWindowHolder::class.java)

    /**
     * Stays null until assigned, so callers must dismiss through a null-safe call.
     */
    var popupWindow: PopupWindow? = null
}
