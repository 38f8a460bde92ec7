/*
 * Merges the returned note into the activity only for an ok NoteResponse, whose note must be
 * non-null.
 */
package app.detail.actions

import com.eldabex.api.ApiResult
import com.eldabex.api.NoteResponse
import com.eldabex.page.fragment.FragmentDetailActivity

class ShowNoteCallback(private val activity: FragmentDetailActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok && result is NoteResponse) {
            activity.mergeMyNote(result.note!!)
        }
    }
}
