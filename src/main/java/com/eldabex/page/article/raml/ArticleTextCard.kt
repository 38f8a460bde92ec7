/*
 * Builds each paragraph in two passes. First, HText.toSpanned adds URL and style spans, and every
 * in-range "a" markup with a source also gets a Label. Second, a copy is shaded with the theme's
 * colorQingmangLight over each saved mark whose id matches this paragraph. The view then receives
 * the paragraph id, notes and position, with size and weight taken from the line type.
 * ArticleNoteBinder is attached once, at construction.
 */
package com.eldabex.page.article.raml

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import app.config.ViewIds
import app.net.applySpan
import app.ui.theme.ThemeHelper
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.raml.model.HElement
import com.eldabex.raml.model.TextlineType
import com.eldabex.raml.ui.MarkableTextView
import e.a.mark.span.ColorBackgroundSpan
import e.a.mark.span.Label

/**
 * A paragraph or heading of the article as a MarkableTextView, the list's mark target for its row,
 * with the notes made on it. Its links are Label spans, which the view reads on a tap.
 */
@Keep
class ArticleTextCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent, holder) {

    init {
        addBinders(ArticleNoteBinder())
        // The R.id.markable tag points at the text view, so the mark target can be found from the
        // container.
        containerView.setTag(R.id.markable, containerView.findViewById<MarkableTextView>(ViewIds.text))
    }

    override fun layoutResId(): Int = R.layout.article_text_item

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        // Without text, the method stops here, after ArticleCard's bind.
        val hText = model.text ?: return
        val text = SpannableStringBuilder(hText.toSpanned())
        // A markup is kept only if 0 <= start <= end <= text length, so setSpan cannot throw. For
        // example, start 5 and end 3 is dropped.
        hText.markups?.filter { it.tag == "a" && it.source != null && it.start in 0..it.end && it.end <= text.length }?.forEach {
            text.setSpan(Label(it.source!!), it.start, it.end, SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val marked = SpannableString(text)
        val color = ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorQingmangLight)
        // Each saved mark on this paragraph shows on its range.
        model.notes.flatMap { it.marks }.filter { it.id == model.id }.forEach { marked.applySpan(ColorBackgroundSpan(color), it.start, it.end) }
        view.findViewById<MarkableTextView>(ViewIds.text).apply {
            pid = model.id
            notes = model.notes
            this.position = position
            this.text = SpannedString(marked)
            // h1, h2 and h3 get 24, 20 and 18 sp. h4, p and null get 16 sp, the float setter's
            // default unit.
            textSize = when (hText.linetype) {
                TextlineType.h1 -> 24F
                TextlineType.h2 -> 20F
                TextlineType.h3 -> 18F
                else -> 16F
            }
            // Only p and null are set in normal weight; every heading level is bold.
            setTypeface(null, if (hText.linetype == TextlineType.p || hText.linetype == null) Typeface.NORMAL else Typeface.BOLD)
        }
    }
}
