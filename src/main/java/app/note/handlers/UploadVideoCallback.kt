/*
 * Wraps a successful UploadImageResponse's url, width and height in a Video and passes it to
 * uploadNote as the second argument with a null image.
 */
package app.note.handlers

import com.eldabex.api.ApiResult
import com.eldabex.api.UploadImageResponse
import com.eldabex.model.Video
import com.eldabex.page.note.NewNoteActivity

/**
 * 上传视频回调处理器
 */
class UploadVideoCallback(
    private val activity: NewNoteActivity
) : (ApiResult) -> Unit {
    
    override fun invoke(result: ApiResult) {
        if (!result.ok) {
            NewNoteActivity.stopLoading(activity,
                "视频上传失败，" + result.error?.desc
            )
        } else {
            // Other ok result types carry no url or size, so loading stops.
            if (result is UploadImageResponse) {
                NewNoteActivity.uploadNote(activity,
                    null, Video(result.url, result.width, result.height)
                )
            } else {
                NewNoteActivity.stopLoading(activity, "视频上传错误")
            }
        }
    }
}
