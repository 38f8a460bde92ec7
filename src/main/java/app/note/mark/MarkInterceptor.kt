/*
 * Callbacks that react to touches on marks and notes; returning true tells the gesture code the
 * touch was handled.
 */
package app.note.mark

import android.view.MotionEvent
import e.a.mark.MarkInfo
import com.eldabex.model.Note

interface MarkInterceptor {
  /**
   * 触碰一个或多个马克点
   */
  fun onMarksTouched(target: MarkTarget, marks: List<MarkInfo>, x: MotionEvent): Boolean

  /**
   * 点到了一个笔记
   */
  fun onSingleTapNote(target: MarkTarget, note: Note, x: MotionEvent): Boolean

  /**
   * 长按到了一个笔记
   */
  fun onLongPressNote(target: MarkTarget, note: Note, x: MotionEvent): Boolean

}
