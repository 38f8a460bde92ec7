/*
 * Shows a light-style note card whose annotation area gets side margins and whose notes are
 * limited to those belonging to the given currentPid.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import app.ui.theme.ThemeHelper
import com.eldabex.R
import com.eldabex.card.event.NoteCardStyle
import com.eldabex.card.event.NoteInlineCard
import com.eldabex.model.Note

class NoteFullbleedCard(parent: ViewGroup, private val currentPid: String) : NoteInlineCard(parent, null, NoteCardStyle.Light) {
    // 笔记部分留左右页边距
    override fun createAnnotationView(container: ViewGroup): View =
        super.createAnnotationView(container).apply {
            // The left and right padding both come from the theme's marginGrid dimension, while
            // the top and bottom padding stay unchanged.
            ThemeHelper.instance.getThemeDimensionPx(context, R.attr.marginGrid).let { spacing ->
                updatePadding(spacing, paddingTop, spacing,paddingBottom)
            }
        }

    /**
     * The parent's filter runs first. Then only notes whose adjustPid equals currentPid are kept,
     * and the list is empty if none match.
     */
    override fun filterAnnotationNotes(it: Note): List<Note> =
        super.filterAnnotationNotes(it).filter { it.adjustPid == currentPid }
}
