/*
 * For an ok NoteResponse, merges its note, which must be non-null, into the activity; any other
 * result is ignored.
 */
package app.detail.actions

import com.eldabex.api.ApiResult
import com.eldabex.api.NoteResponse
import com.eldabex.page.fragment.FragmentDetailActivity

internal class ShowNoteFallbackCallback(private val activity: FragmentDetailActivity) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok && result is NoteResponse) {
            activity.mergeMyNote(result.note!!)
        }
    }
}
