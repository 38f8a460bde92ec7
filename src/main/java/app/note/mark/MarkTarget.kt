package app.note.mark

import android.view.View
import e.a.mark.MarkInfo
import com.eldabex.model.Note

/**
 * Coordinates come from `toMarkCoordinates`, in the target's own space.
 */
interface MarkTarget {

  fun view(): View?

  fun queryLink(x: Float, y: Float): String?

  fun queryNote(x: Float, y: Float): Note?

  fun createMark(start: MarkInfo?, x: Float, y: Float): MarkInfo?

  fun clearMark()

}
