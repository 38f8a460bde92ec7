/*
 * Closes the activity when a note save succeeds; otherwise stops loading with a prefixed message.
 */
package app.note.handlers

import com.eldabex.api.ApiResult
import com.eldabex.page.note.NewNoteActivity

/**
 * 保存笔记回调处理器
 */
class SaveNoteCallback(
    private val activity: NewNoteActivity
) : (ApiResult) -> Unit {
    
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            activity.finish()
        } else {
            // With no error object, string concatenation appends the text "null".
            NewNoteActivity.stopLoading(activity,
                "保存失败，" + result.error?.desc
            )
        }
    }
}
