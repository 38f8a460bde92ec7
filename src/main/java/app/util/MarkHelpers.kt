/*
 * Extension forms of the mark helpers. Views are refreshed from MarkActionManager's status, and
 * chips keep it in the R.id.mark tag that isMarked reads. The remaining functions forward to
 * AppHelpers.
 */
package app.util

import android.content.Context
import android.view.MenuItem
import app.action.MarkActionManager
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.model.Note
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton

// The marked (favourite) state of articles and notes as their buttons, chips and menu items show
// it, read from MarkActionManager.

val Chip.isMarked: Boolean
    get() = getTag(R.id.mark) as Boolean? ?: false

fun Chip.updateChipMarked(id: Long, animate: Boolean) {
    val marked = MarkActionManager.instance.getStatus(id)
    setTag(R.id.mark, marked)
    // A chip shows the status as its checked state, not as an icon.
    isChecked = marked
}

fun FloatingActionButton.bindMarkState(id: Long, animate: Boolean) = AppHelpers.updateImageMarked(this, id, animate)

fun MenuItem.toggleFavorite(context: Context, id: Long) {
    // Submits the opposite of the current status, so a marked item sends an unmark request, then
    // redraws the icon from getStatus.
    MarkActionManager.instance.submit(id, !MarkActionManager.instance.getStatus(id), Caller(context))
    updateFavoriteState(id)
}

fun MenuItem.updateFavoriteState(id: Long) {
    setIcon(if (MarkActionManager.instance.getStatus(id)) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark)
}

/** The note whose own menu a long press opens: the user's, among the note and its similar ones. */
fun Note.getNoteByType(): Note? = AppHelpers.findSelfNote(this)

fun findSelfNote(note: Note): Note? = AppHelpers.findSelfNote(note)
