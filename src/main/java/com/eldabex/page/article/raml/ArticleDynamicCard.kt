/*
 * Shows a card embedded in an article whose content is loaded on demand. bind starts a load when
 * the element's HCard is not yet loaded and calls bindCard once it is. bindCard either rebinds the
 * card view already in the container or clears the container and builds a new one. Only the
 * "topic" type builds a view, a TopicPremiumCard.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import com.eldabex.card.CardHolder
import com.eldabex.R
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.card.event.EventCard
import com.eldabex.card.event.TopicPremiumCard
import com.eldabex.model.Event
import com.eldabex.raml.model.HCard
import com.eldabex.raml.model.HElement
import org.jetbrains.anko.info

/**
 * 动态卡片: 文章中的 'topic' 卡片
 */
class ArticleDynamicCard(parent: ViewGroup, holder: CardHolder<HElement>?)
    : ArticleCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.article_card_item

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        val parent = view as ViewGroup

        // 加载动态卡片
        val card = model.card!!
        if (card.loaded) {
            bindCard(card)
        } else {
            // Clears the previous children so a recycled view shows nothing while the load runs.
            parent.removeAllViews()
            // Binds only when the call succeeds; on failure the container stays empty.
            card.load(Caller(parent.context) { apiResult: ApiResult ->
                if (apiResult.ok) bindCard(card)
            })
        }
    }

    private fun bindCard(card: HCard) {
        val viewGroup = containerView as ViewGroup
        // Reuses the first child only when the container's R.id.card tag is an HCard with the same
        // id and type.
        val oldCardView = viewGroup.getTag(R.id.card)?.let { oldCard ->
            if (oldCard is HCard && oldCard.id == card.id && oldCard.type == card.type) viewGroup.getChildAt(0) else null
        }

        // The Event is rebuilt from the card's type and topic on every bind, so a reused view gets
        // current data.
        val event = Event(type = card.type, topic = card.topic)
        if (oldCardView == null) {
            // 新的动态卡片
            info { "new dynamic card for $event" }
            viewGroup.removeAllViews()
            addDynamicCard(viewGroup, event)
        } else {
            info { "old dynamic card for $event" }
            // The card object is read from the child view's tag, which addDynamicCard sets.
            val oldCard = oldCardView.getTag(R.id.card) as EventCard
            oldCard.bind(oldCard.containerView, event, 0)
        }
    }

    private fun addDynamicCard(container: ViewGroup, event: Event) {
        // Any type other than "topic" adds nothing, leaving the cleared container empty.
        when (event.type) {
            "topic" -> {
                val card = TopicPremiumCard(container, null)
                card.bind(card.containerView, event, 0)
                // Storing the card on its own view lets bindCard get the card object back from
                // that view later.
                card.containerView.setTag(R.id.card, card)
                container.addView(card.containerView)
            }
        }
    }
}
