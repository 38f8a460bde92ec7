/*
 * Routes toolbar menu clicks to NewNoteActivity's static photo or video selection, passing the
 * held activity; other item ids fall through untouched.
 */
package app.note.handlers

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.eldabex.R
import com.eldabex.page.note.NewNoteActivity

/**
 * 笔记页面菜单点击事件监听器
 */
class NoteMenuClickListener(
    private val activity: NewNoteActivity
) : Toolbar.OnMenuItemClickListener {
    
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.upload_photo -> {
                NewNoteActivity.selectPhoto(activity)
            }
            R.id.upload_video -> {
                NewNoteActivity.selectVideo(activity)
            }
        }
        // Reports every click as handled, matched or not.
        return true
    }
}
