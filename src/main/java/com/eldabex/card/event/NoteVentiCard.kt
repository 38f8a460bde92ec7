/*
 * Binds a note event into a card showing the author's circle-cropped avatar and name, a play
 * button for audio notes only, and the note's annotation as text rows. It builds on the inherited
 * inline-note card with style None. Two private extensions fill the annotation container: one
 * wraps the note's single optional annotation in a list, and the other rebuilds the container's
 * rows from that list.
 */
package com.eldabex.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.model.Annotation
import com.eldabex.model.Event
import com.eldabex.model.Note

import app.net.ImageOptions
import app.net.TimeFormatter
import app.net.setUrl

open class NoteVentiCard(
    parent: ViewGroup,
    holder: CardHolder<Event>?
) : NoteInlineCard(parent, holder, NoteCardStyle.None, true) {
    override fun layoutResId() = R.layout.card_note_venti

    override fun bind(view: View, event: Event, position: Int) {
        // Requires the event to carry a note; the !! throws NullPointerException otherwise.
        val entity = event.note!!

        view.findViewById<ImageView>(R.id.user_avatar)
            .setUrl(entity.user?.avatar, ImageOptions.Builder().apply { circleCrop = true }.build())
        view.findViewById<TextView>(R.id.user_name)
            .text = entity.user?.name ?: ""
        // an audio note shows the play button with its start time
        if (entity.noteType == Note.NOTE_TYPE_AUDIO) {
            // The button's text is the note's start value formatted as a duration; other note
            // types hide the button with GONE so it takes no space.
            view.findViewById<MaterialButton>(R.id.play_btn)
                .visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.play_btn)
                .text = TimeFormatter.formatDuration(entity.start.toLong())
        } else {
            view.findViewById<MaterialButton>(R.id.play_btn)
                .visibility = View.GONE
        }

        // Both flags are false, so only text rows are added; a note with no annotation, or with
        // empty annotation text, leaves the container hidden.
        view.findViewById<LinearLayout>(R.id.annotation_container).addAnnotationsToView(
            event.note!!.getAnnotations(),
            false,
            false
        )
    }
}

/** The note's annotations as rows: none, or the one it carries. */
private fun Note.getAnnotations(): List<Annotation> = listOfNotNull(annotation)

/** One text row per annotation, each followed by its images and video covers where asked for. */
private fun LinearLayout.addAnnotationsToView(annotations: List<Annotation>, withImages: Boolean, withVideos: Boolean) {
    // Cleared first because a recycled card still holds the rows of the note it showed before.
    removeAllViews()
    for (annotation in annotations) {
        annotation.text?.takeIf { it.isNotEmpty() }?.let { addView(TextView(context).apply { text = it }) }
        // Image urls come first, then video cover urls; videos without a cover are skipped. For
        // example, with two images, one covered video, withImages true and withVideos false, the
        // annotation gets two image rows.
        val urls = (if (withImages) annotation.images.orEmpty().map { it.url } else emptyList()) +
            (if (withVideos) annotation.videos.orEmpty().mapNotNull { it.cover?.url } else emptyList())
        urls.forEach { url -> addView(ImageView(context).apply { setUrl(url) }) }
    }
    visibility = if (childCount == 0) View.GONE else View.VISIBLE
}
