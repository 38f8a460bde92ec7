package app.note.mark

import android.view.View
import e.a.mark.MarkInfo
import com.eldabex.model.Note

/**
 * Coordinates come from `toMarkCoordinates`, in the target's own space.
 */
interface MarkTarget {
  /** The notes whose marks this target draws, and its row in the list that holds it. */
  var notes: List<Note>
  var position: Int

  fun view(): View?

  fun queryLink(x: Float, y: Float): String?

  fun queryNote(x: Float, y: Float): Note?

  fun createMark(start: MarkInfo?, x: Float, y: Float): MarkInfo?

  fun clearMark()

}
