/*
 * On a click, asks MarkActionManager to flip noteId's mark based on the chip's current mark, then
 * calls updateChipMarked on the chip.
 */
package app.action

import android.view.View
import app.util.isMarked
import app.util.updateChipMarked
import com.google.android.material.chip.Chip
import com.eldabex.api.Caller

class ChipClickListener(

    val chip: Chip,
    val noteId: Long
) : View.OnClickListener {
    override fun onClick(v: View?) {
        MarkActionManager.instance.submit(noteId, !chip.isMarked, Caller(chip.context))
        chip.updateChipMarked(noteId,true)
    }
}
