/*
 * On an ok result, rebuilds relativeNote from its similarNotes, sets the count one below the
 * previous count, then rebinds marks with true. Nothing happens if relativeNote is null.
 */
package app.detail.actions

import com.eldabex.api.ApiResult
import com.eldabex.model.buildAsSimilar
import com.eldabex.page.fragment.FragmentDetailActivity

internal class RemoveSimilarNoteCallback(private val activity: FragmentDetailActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            activity.relativeNote?.run {
                val previousCount = count
                activity.relativeNote = activity.relativeNote?.similarNotes?.buildAsSimilar()
                activity.relativeNote?.count = previousCount - 1
                activity.bindMarks(true)
            }
        }
    }
}
