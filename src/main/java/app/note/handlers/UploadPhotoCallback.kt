/*
 * On a successful UploadImageResponse, wraps its url, width and height in an Image and passes it
 * to uploadNote with a null video; failures stop loading with a message.
 */
package app.note.handlers

import com.eldabex.api.ApiResult
import com.eldabex.api.UploadImageResponse
import com.eldabex.model.Image
import com.eldabex.page.note.NewNoteActivity

/**
 * 上传照片回调处理器
 */
class UploadPhotoCallback(
    private val activity: NewNoteActivity
) : (ApiResult) -> Unit {
    
    override fun invoke(result: ApiResult) {
        if (!result.ok) {
            NewNoteActivity.stopLoading(activity, 
                "图片上传失败，" + result.error?.desc
            )
        } else {
            // Ok results of another type still count as errors.
            if (result is UploadImageResponse) {
                NewNoteActivity.uploadNote(activity, 
                    Image(result.url, result.width, result.height), null
                )
            } else {
                NewNoteActivity.stopLoading(activity, "图片上传错误")
            }
        }
    }
}
