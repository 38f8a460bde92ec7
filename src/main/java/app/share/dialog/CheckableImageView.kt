/*
 * An image view that implements Checkable, so checking it switches its drawable to the checked
 * state.
 */
package app.share.dialog

import android.widget.Checkable
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CheckableImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), Checkable {
    @JvmField
    var checked = false

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(value: Boolean) {
        if (checked == value) return
        checked = value
        // Unchecking passes a null state with merge false, which returns the drawable to its
        // default look.
        setImageState(if (checked) CHECKED_STATE else null, checked)
    }

    override fun toggle() {
        isChecked = !checked
    }


    private companion object {
        private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    }
}
