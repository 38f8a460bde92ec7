/*
 * Shows a popup with share, edit, delete and copy actions for one note. The PopupWindow is built
 * on the first showMenu call and reused afterwards. Each call stores the note, adapts the copy
 * button and tip to the note type, and picks a position. NoteMenuClickListener reads the stored
 * note and popupWindow, acts on the note and closes the window.
 */
package app.note.mark

import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.theme.ThemeHelper
import com.eldabex.R
import com.eldabex.model.Note
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class NoteMenu(val fragment: Fragment) : AnkoLogger {

  var popupWindow: PopupWindow? = null
  var note: Note? = null

  fun showMenu(
    view: View?,
    note: Note?,
    event: MotionEvent? = null,
    defaultNoteType: Int? = null
  ) {
    // The note is stored even when null; the click listener then only shows a toast.
    this.note = note
    // Only the first call inflates the layout and attaches listeners, so later calls reuse the
    // same views.
    if (popupWindow == null) {
      val menuView = LayoutInflater.from(fragment.context)
        .inflate(R.layout.popup_menu_note_bar, null) as ViewGroup
      val listener = NoteMenuClickListener(this)
      menuView.findViewById<View>(R.id.share_note)?.setOnClickListener(listener)
      menuView.findViewById<View>(R.id.edit_note)?.setOnClickListener(listener)
      menuView.findViewById<View>(R.id.delete_note)?.setOnClickListener(listener)
      menuView.findViewById<View>(R.id.copy_note)?.setOnClickListener(listener)
      popupWindow = PopupWindow(menuView,
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).also {
        it.setBackgroundDrawable(
          ColorDrawable(
            ThemeHelper.instance.getThemeAttr(fragment.requireContext(), R.attr.colorSurface)
          )
        )
        // Elevation is 8 dp converted to pixels, over a background in the theme's surface colour.
        it.elevation = ThemeHelper.instance.dpToPx(8).toFloat()
      }
      info { "note menu created $popupWindow" }
    }
    // The note's type wins, then the caller's default, then text. An image gets the image tip and
    // hides copy.
    val noteType = if (note != null) {
      note.noteType
    } else if (defaultNoteType != null) {
      defaultNoteType
    } else {
      Note.NOTE_TYPE_TEXT
    }
    // 图片不支持复制，特殊提示
    popupWindow?.contentView?.findViewById<View>(R.id.copy_note)?.visibility =
      if (noteType == Note.NOTE_TYPE_IMAGE) View.INVISIBLE else View.VISIBLE
    popupWindow?.contentView?.findViewById<TextView>(R.id.tip)?.text = if (noteType != Note.NOTE_TYPE_IMAGE) {
      "你马克了这段话"
    } else {
      "你马克了这张图片"
    }
    // 显示坐标
    var x = 0
    var y = 0
    // 显示模式
    var gravity = Gravity.TOP or Gravity.START
    // A touch point wins over the view: x is capped at 100 and y is 30 below the touch. For
    // example, rawX 340 and rawY 500 give (100, 530) with TOP|START gravity.
    if (event != null) {
      info { "user trigger on $event" }
      x = minOf(event.rawX.toInt(), 100)
      y = event.rawY.toInt() + 30
    } else if (view != null) {
      val loc = IntArray(2)
      view.getLocationInWindow(loc)
      val top = loc[1]
      val bottom = top + view.height
      x = 0
      y = bottom + 10
      gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
    }
    // 延迟显示
    view?.postDelayed({
      // This runs 20 ms later through the view, so a null view means no menu is shown. The
      // fragment may be detached or its activity finishing by then, hence the check.
      if (fragment.isAdded && fragment.activity?.isFinishing == false) {
        popupWindow?.showAtLocation(view, gravity, x, y)
        info { "note menu shown $x $y, $gravity" }
      }
    }, 20)
  }

}
