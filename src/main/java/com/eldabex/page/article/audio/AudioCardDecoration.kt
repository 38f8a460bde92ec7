/*
 * Adds 8 dp below every item, the last one included. The dp value is converted to pixels by the
 * theme helper on each layout pass.
 */
package com.eldabex.page.article.audio

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.theme.ThemeHelper

/** Keeps the audio page's cards 8 dp apart. */
class AudioCardDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = ThemeHelper.instance.dpToPx(8).toInt()
    }
}
