/*
 * Handles clicks on the note menu's buttons, using the note stored on its NoteMenu. With no note
 * it shows a toast and does nothing else. Otherwise it shares the note, opens the note editor,
 * deletes the note, or copies it as plain text.
 */
package app.note.mark

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import app.action.ShareHelper
import app.deeplink.DeepLinkRouter
import app.note.NoteManager
import com.google.android.material.snackbar.Snackbar
import com.eldabex.R
import com.eldabex.model.Event
import com.eldabex.model.Note

class NoteMenuClickListener(private val menu: NoteMenu) : View.OnClickListener {
  override fun onClick(view: View?) {
    if (menu.note == null) {
      Toast.makeText(menu.fragment.requireActivity(), "笔记还没生成", Toast.LENGTH_SHORT).show()
    } else {
      when (view?.id) {
        R.id.share_note -> {
          menu.fragment.context?.let {
            // Image notes cannot be shared yet, so only a notice is shown.
            if (menu.note?.noteType == Note.NOTE_TYPE_IMAGE) {
              Snackbar.make(menu.fragment.requireView(), "施工中......关于这个功能有什么想法吗？可以随时跟我们讨论。", 3000)
                .show()
            } else {
              ShareHelper.shareNote(it, Event("note", note = menu.note))
            }
          }
        }
        R.id.edit_note -> menu.fragment.context?.let {
          // The note was checked non-null above, which the !! here and below depend on.
          it.startActivity(DeepLinkRouter.createNoteIntent(it, menu.note!!.id))
        }
        R.id.delete_note -> NoteManager.instance.deleteNote(menu.note!!, null)
        R.id.copy_note -> {
          val text = menu.note?.toPlainText()
          val clipboard =
            menu.fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          val clip: ClipData = ClipData.newPlainText("笔记", text)
          // The plain text goes onto the system clipboard with the label "笔记".
          clipboard.setPrimaryClip(clip)
        }
      }
    }
    // The popup is dismissed after every click, including the no-note case and unknown ids.
    menu.popupWindow?.dismiss()
  }
}
