/*
 * Turns touches on the list into marks across rows. Every event first reaches a
 * MarkGestureListener built on this view. Once markState leaves NONE, the list stops scrolling and
 * clicking, each move grows the mark through extendMark, and the lift settles it. marks is a
 * sorted map, so the mark context gets the marks top to bottom. Rows without a bound view holder
 * are skipped when marking or clearing.
 */
package com.eldabex.raml.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView
import app.note.mark.MarkGestureListener
import app.note.mark.MarkInterceptor
import app.note.mark.MarkState
import app.note.mark.MarkTarget
import com.eldabex.R
import e.a.mark.MarkInfo
import org.jetbrains.anko.AnkoLogger
import kotlin.math.max
import kotlin.math.min

/**
 * The article list that marks are made on. Each row shows its MarkTarget under the R.id.markable
 * tag. A long press (MarkGestureListener) starts a mark, a drag extends it over the rows it
 * crosses, and lifting the finger hands the marks to the mark context. The next touch clears them.
 */
class MarkableRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs), AnkoLogger {

    private var interceptor: MarkInterceptor? = null
    val markContext: MarkInterceptor?
        get() = interceptor

    var markState = MarkState.NONE
    var currentMark: MarkInfo? = null
    val marks = sortedMapOf<Int, MarkInfo>()

    private val gestureDetector = GestureDetectorCompat(context, MarkGestureListener(this))

    fun setMarkContext(context: MarkInterceptor) {
        interceptor = context
    }

    fun positionOf(x: Float, y: Float): Int =
        findChildViewUnder(x, y)?.let { getChildAdapterPosition(it) } ?: NO_POSITION

    fun targetAt(position: Int): MarkTarget? =
        findViewHolderForAdapterPosition(position)?.itemView?.getTag(R.id.markable) as? MarkTarget

    /**
     * A raw point of (500, 900) over a view placed at (0, 700) gives (500, 200); with no view, the
     * location stays (0, 0) and the raw point comes back unchanged.
     */
    fun toMarkCoordinates(target: MarkTarget, rawX: Float, rawY: Float): FloatArray {
        val location = IntArray(2)
        target.view()?.getLocationOnScreen(location)
        return floatArrayOf(rawX - location[0], rawY - location[1])
    }

    fun clearMarks() {
        marks.keys.forEach { targetAt(it)?.clearMark() }
        marks.clear()
        currentMark = null
        markState = MarkState.NONE
    }

    /** Drops the marks being made and redraws the rows with their saved notes. */
    fun refreshMarks() {
        clearMarks()
        adapter?.notifyDataSetChanged()
    }

    /** Marks every row from the start mark's row to the row under [e]; the start row widens toward it. */
    fun extendMark(e: MotionEvent) {
        val start = currentMark ?: return
        val position = positionOf(e.x, e.y)
        if (position == NO_POSITION) return
        start.cachedHash = position
        // If the start mark is on row 3 and the finger is on row 1, the span is rows 1 to 3. A row
        // marked earlier outside that span, such as row 5, loses its mark before the span is
        // marked again.
        val range = min(start.position, position)..max(start.position, position)
        marks.keys.filter { it !in range }.forEach { targetAt(it)?.clearMark(); marks.remove(it) }
        for (row in range) {
            val target = targetAt(row) ?: continue
            val coord = toMarkCoordinates(target, e.rawX, e.rawY)
            target.createMark(start, coord[0], coord[1])?.let { marks[row] = it }
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        if (markState == MarkState.MARKED) {
            // A marked list swallows every event. The down that clears the marks is consumed too,
            // so it neither scrolls, clicks nor reaches the detector.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) clearMarks()
            return true
        }
        // The detector runs before markState is read, so any change its listener makes applies to
        // this same event.
        gestureDetector.onTouchEvent(e)
        if (markState == MarkState.NONE) {
            return super.dispatchTouchEvent(e)
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> extendMark(e)
            MotionEvent.ACTION_UP -> {
                markState = MarkState.MARKED
                val target = currentMark?.let { targetAt(it.position) }
                // The marks stay only when the start row is still bound and the mark context
                // returns true; otherwise they are cleared at once.
                if (target == null || markContext?.onMarksTouched(target, marks.values.toList(), e) != true) {
                    clearMarks()
                }
            }
            MotionEvent.ACTION_CANCEL -> clearMarks()
        }
        return true
    }
}
