/*
 * Makes an upright bar by handing the base SeekBar swapped sizes, a rotated canvas and rotated
 * touch points.
 */
package com.eldabex.raml.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A SeekBar standing upright: its track runs from the bottom (0) to the top (max). It is drawn and
 * touched as a plain SeekBar turned a quarter turn, so its listener sees the usual calls.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : AppCompatSeekBar(context, attrs) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = super.onSizeChanged(h, w, oldh, oldw)

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An offer of 48 by 300 is measured as 300 by 48 and reported back as 48 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A touch at the bottom edge reaches the base class at x 0, and one at the top arrives at
        // x equal to the height. The copy is recycled once the base class has used it.
        val turned = MotionEvent.obtain(event).apply { setLocation(height - event.y, event.x) }
        return super.onTouchEvent(turned).also { turned.recycle() }
    }
}
