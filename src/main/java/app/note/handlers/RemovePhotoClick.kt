/*
 * Suspend (scope, view) click operator that hands the new note activity to its companion
 * removePhotoAnnotation.
 */
package app.note.handlers

import android.view.View
import com.eldabex.page.note.NewNoteActivity
import kotlinx.coroutines.CoroutineScope

/**
 * 删除照片点击处理器
 */
class RemovePhotoClick(
    private val activity: NewNoteActivity
) {
    /**
     * scope and view are unused; the annotation is always removed with a null argument.
     */
    suspend operator fun invoke(scope: CoroutineScope, view: View?) {
        NewNoteActivity.removePhotoAnnotation(activity, null)
    }
}
