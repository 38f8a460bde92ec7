/*
 * Turns long presses and confirmed single taps on a MarkableRecyclerView into mark, link and note
 * actions. Both handlers act only while markState is NONE. Each finds the row under the touch with
 * positionOf and targetAt, then converts the raw screen point into that target's coordinates
 * before querying it. A long press first offers the note to the mark context and otherwise starts
 * a new mark, moving the list into MARKING. A tap opens a link or offers the note to the mark
 * context.
 */
package app.note.mark

import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import app.action.MarkActionManager
import app.deeplink.DeepLinkRouter
import app.share.dialog.TooltipsDialog
import com.eldabex.raml.ui.MarkableRecyclerView
import org.jetbrains.anko.info

class MarkGestureListener(private val list: MarkableRecyclerView) :
  GestureDetector.SimpleOnGestureListener() {

  override fun onLongPress(e: MotionEvent?) {
    list.info { "long press event $e" }
    if (e != null) {

      // A long press while a mark is in progress or shown is ignored, so it cannot start a second
      // mark.
      if (list.markState != MarkState.NONE) {
        return
      }

      val pos = list.positionOf(e.x, e.y)
      val target = list.targetAt(pos)
      if (target != null) {
        val coord = list.toMarkCoordinates(target, e.rawX, e.rawY)
        val note = target.queryNote(coord[0], coord[1])
        // Returning true from the mark context means the press on this note is handled; a null
        // context or false goes on to marking.
        if (note != null && list.markContext?.onLongPressNote(target, note, e) == true) {
          return
        }

        if (MarkActionManager.instance.isLoggedIn()) {
          // The previous mark is passed in as the start; a null result skips everything below.
          list.currentMark = target.createMark(list.currentMark, coord[0], coord[1])
          list.currentMark?.let {
            list.info { "start mark for $it" }

            // Old marks are removed first, so marks holds only the new one, keyed by its position.
            list.clearMarks()
            list.marks.put(it.position, it)
            if (list.currentMark == null) {
              list.currentMark = it
            }

            list.markState = MarkState.MARKING
            // A mode 1 mark is extended to the press point at once.
            if (it.mode == 1) {
              list.extendMark(e)
            }
          }
        } else {
          MarkActionManager.instance.needsLogin(list.context)
        }
      }
    }
  }

  override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
    if (e != null) {
      if (list.markState != MarkState.NONE) {
        return super.onSingleTapConfirmed(e)
      }
      val pos = list.positionOf(e.x, e.y)
      val target = list.targetAt(pos)
      if (target != null) {
        val coord = list.toMarkCoordinates(target, e.rawX, e.rawY)
        val link = target.queryLink(coord[0], coord[1])
        // A non-empty link consumes the tap even when a note lies at the same point.
        if (link != null && link.isNotEmpty()) {
          // 点到链接
          val uri = Uri.parse(link)
          if (uri.scheme == "define") {
            val host = uri.host
            list.info { "click define $host $link" }
            if (!host.isNullOrEmpty()) {
              (list.context as FragmentActivity).let {
                TooltipsDialog().apply {
                  val bundle = Bundle()
                  bundle.putString("actions", host)
                  arguments = bundle
                }.show(it.supportFragmentManager, "tooltips-dialog")
              }
            }
          } else {
            DeepLinkRouter(link).open(list.context)
          }
          return true
        }
        // 点到笔记
        val note = target.queryNote(coord[0], coord[1])
        if (note != null && list.markContext?.onSingleTapNote(target, note, e) == true) {
          return true
        }
      }
    }
    return super.onSingleTapConfirmed(e)
  }

}
