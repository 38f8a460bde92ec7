/*
 * Lets a whole image take part in the list's marking. The list asks it for the link or note at a
 * touch. createMark tints it and returns the same mark for its row, whatever the start or touch
 * point. clearMark lifts the tint.
 */
package com.eldabex.raml.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.note.mark.MarkTarget
import com.eldabex.model.Note
import e.a.mark.MarkInfo

/**
 * An article image that can be marked. A mark covers the whole image (mode 2, as a whole-text mark
 * of MarkableTextView), and a tap on it reads the image's link and the first of its notes.
 */
class MarkableImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), MarkTarget {
    override var notes: List<Note> = emptyList()
    override var position = 0
    private var link: String? = null

    fun setLink(link: String?) {
        this.link = link
    }

    override fun view(): View = this

    override fun queryLink(x: Float, y: Float): String? = link

    override fun queryNote(x: Float, y: Float): Note? = notes.firstOrNull()

    override fun createMark(start: MarkInfo?, x: Float, y: Float): MarkInfo? {
        // Alpha 0x4d is about 30% opaque, and SRC_ATOP keeps the tint inside the image's drawn
        // pixels.
        setColorFilter(Color.argb(0x4d, 0xff, 0xd5, 0x4f), PorterDuff.Mode.SRC_ATOP)
        return MarkInfo(position, 0, 1, 2)
    }

    override fun clearMark() = clearColorFilter()
}
