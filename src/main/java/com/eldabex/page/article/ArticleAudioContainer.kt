/*
 * Passes every touch to the fragment's gesture detector before normal dispatch, so gestures are
 * seen even when a child consumes the event. The detector's return value is ignored.
 */
package com.eldabex.page.article

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import app.article.ArticleAudioFragment

/** The root of the audio article page: every touch also goes to its fragment's gesture detector. */
class ArticleAudioContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var fragment: ArticleAudioFragment? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        fragment?.gestureDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
