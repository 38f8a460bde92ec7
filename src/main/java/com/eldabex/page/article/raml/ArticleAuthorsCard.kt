/*
 * Builds an author list inside the card's own view. Each bind empties the container, then adds a
 * section header followed by one large user card for each writer of the article. Child cards are
 * created without a holder and bound before being attached, each with a bottom margin.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import com.eldabex.card.CardHolder
import app.ui.theme.ThemeHelper
import com.eldabex.R
import com.eldabex.card.event.EventCard
import com.eldabex.card.event.SectionHeaderCard
import com.eldabex.card.event.UserGrandeCard
import com.eldabex.model.Event
import com.eldabex.model.Section

open class ArticleAuthorsCard(parent: ViewGroup,holder: CardHolder<Event>?) : EventCard(parent,holder) {

    private fun addSubEvent(container: ViewGroup, event: Event, card: EventCard) {
        // The child count before adding is used as the position, so the header gets 0 and the
        // writers get 1, 2 and so on.
        val lastIndex = container.childCount
        card.bind(card.containerView, event, lastIndex)
        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Section rows get a fixed 8dp gap; all other rows use the theme's grid2 dimension.
        val bottom = if (event.type == "section") ThemeHelper.instance.dpToPx(8).toInt() else ThemeHelper.instance.getThemeDimensionPx(container.context, R.attr.grid2)
        lp.bottomMargin = bottom
        container.addView(card.containerView, lp)
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        /* {
          type: "section",
          section: {text: "作者"}
        }*/
        val container = view as ViewGroup
        // Cleared first so repeated binds do not stack duplicate rows.
        container.removeAllViews()
        val sectionEvent = Event(type = "section", section = Section("text", "作者"))
        val sectionCard = SectionHeaderCard(container, null)
        addSubEvent(container, sectionEvent, sectionCard)

        // {
        //     type: "user",
        //     type_id: "grande",
        //     user: user
        // } repeat author times

        event.article?.writers?.forEach {
            val userEvent = Event(type = "user", type_id = "grande", user = it)
            val userCard = UserGrandeCard(container, null)
            addSubEvent(container, userEvent, userCard)
        }
    }


    override fun layoutResId(): Int {
        return R.layout.article_authors
    }
}
