/*
 * Contract between the article content view and the notes editor: implementers say which note is
 * selected and for which group, decide whether notes may be created for given highlights, and
 * react to notes being loaded, added, removed or updated.
 */
package app.article

import android.content.Context
import com.eldabex.model.Highlight
import com.eldabex.model.Note
import org.jetbrains.anko.AnkoLogger

interface NoteSelectionCallback : AnkoLogger {
    /**
     * 当内容视图中有某个 note 获得了焦点，笔记编辑选中该 note
     */
    fun selectNote(noteId: Long, selectedFunction: (line: Int, checkAnonymous: Boolean) -> Unit)

    fun isSelectedNote(id: Long): Boolean

    fun groupForNotes(): String?

    /**
     * 是否展示评论创建 FAB 按钮
     */
    fun enableToCreate(context: Context, highlights: List<Highlight>): Boolean

    /**
     * 当评论加载成功后，给所有评论添加标记
     */
    fun onNotesLoaded(notes: List<Note>)

    /**
     * 新评审发布成功
     */
    fun onNoteAdded(note: Note)

    /**
     * 评审被删除
     */
    fun onNoteRemoved(note: Note)

    /**
     * 评审被更新
     */
    fun onNoteUpdated(newNote: Note)
}
