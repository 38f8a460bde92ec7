/*
 * Dialog button listener that closes the given CreateOrderActivity, whichever button, identified
 * by which, was pressed.
 */
package app.payment.handlers

import android.content.DialogInterface
import com.eldabex.page.payment.CreateOrderActivity

/**
 * 完成点击监听器
 */
class FinishOnClickListener(
    private val activity: CreateOrderActivity
) : DialogInterface.OnClickListener {
    
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.finish()
    }
}
