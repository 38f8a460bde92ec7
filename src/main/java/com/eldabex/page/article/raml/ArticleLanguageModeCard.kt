/*
 * Keeps a RadioGroup in step with the holder's saved "languageMode" item. It reads the item on
 * bind and writes a new Event on each change.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.annotation.Keep
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event

/**
 * The language choice of a bilingual article. The host keeps the mode under "languageMode" as an
 * event whose type is the id of the chosen button.
 */
@Keep
class ArticleLanguageModeCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    override fun layoutResId(): Int = R.layout.article_language_mode

    override fun bind(view: View, model: Event, position: Int) {
        super.bind(view, model, position)
        val group = view as RadioGroup
        // The listener is cleared first, so that checking the saved button does not write it back
        // and a recycled view does not fire the old listener.
        group.setOnCheckedChangeListener(null)
        // A missing item, or a type that isn't an integer, leaves the group as it is.
        holder?.loadItem("languageMode")?.type?.toIntOrNull()?.let { group.check(it) }
        group.setOnCheckedChangeListener { _, id -> holder?.saveItem("languageMode", Event(type = id.toString())) }
    }
}
