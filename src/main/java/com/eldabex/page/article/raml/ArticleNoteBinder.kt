/*
 * Shows an HElement's notes in an annotation area of a card view that is inflated on first use.
 * When the list has notes, the code inflates or reuses that area and shifts its side margin from
 * the outer body onto the note container. It then merges the notes into one Note and renders it
 * through NoteFullbleedCard. An empty list hides the area instead.
 */
package com.eldabex.page.article.raml

import org.jetbrains.anko.AnkoLogger

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

import androidx.core.view.isVisible

import com.eldabex.R
import card.paging.CardBinder
import com.eldabex.model.Note
import com.eldabex.raml.model.HElement

import app.config.ViewIds
import app.ui.theme.ThemeHelper



class ArticleNoteBinder : CardBinder<HElement>, AnkoLogger {
    override val loggerTag: String
        get() = AnkoLogger.getTag(ArticleNoteBinder::class.java)

    override fun bind(view: View, model: HElement, position: Int) {
        val notes = model.notes
        if (notes.isEmpty().not()) {
            // The annotation stub is inflated once; the inflated view is kept in the R.id.body tag
            val stub = view.findViewById<ViewStub>(ViewIds.stub_annotation)
            stub?.inflate()?.let { view.setTag(R.id.body, it) }

            // The body is always read back from the tag, so later binds reuse the view inflated on
            // the first one.
            val body = view.getTag(R.id.body) as? View
            body?.isVisible = true

            val margin =
                ThemeHelper.instance.getThemeDimensionPx(view.context, R.attr.marginGrid)
            // Horizontal padding is cleared on the outer body and the theme's marginGrid is
            // applied to note_container instead.
            body?.run {
                setPadding(0, paddingTop, 0, paddingBottom)
            }
            body?.findViewById<View>(R.id.note_container)?.run {
                setPadding(margin, paddingTop, margin, paddingBottom)
            }
            // All notes are merged into one Note keyed by model.id; if the merge gives null,
            // nothing is rendered.
            val note = Note.mergeFromNotes(
                notes,
                model.id
            )
            note?.run {
                NoteFullbleedCard(body as ViewGroup, model.id)
                    .bindNote(body as ViewGroup, this, false)
            }
        } else {
            // The tag stays on the view, so a view that showed notes earlier is hidden here when
            // it gets an element with no notes.
            val body = view.getTag(R.id.body) as? View
            body?.isVisible = false
        }
    }
}
