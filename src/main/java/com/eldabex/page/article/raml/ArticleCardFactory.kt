/*
 * Chooses the card class that renders each model in an article list. HElement models are
 * dispatched on their numeric type and Event models on their string type, and any other model goes
 * to ArticleUnknownCard. ArticleCardAdapter passes this factory to CardPagedAdapter.
 */
package com.eldabex.page.article.raml

import card.paging.CardFactory
import com.eldabex.card.event.ArticleGrandeCard
import com.eldabex.card.event.ListGridCard
import com.eldabex.card.event.NoteVentiCard
import com.eldabex.card.event.SectionHeaderCard
import com.eldabex.card.event.UnknownCard
import com.eldabex.model.Event
import com.eldabex.model.Renderable
import com.eldabex.raml.model.HElement
import kotlin.reflect.KClass
import org.jetbrains.anko.AnkoLogger

class ArticleCardFactory : CardFactory<Renderable>, AnkoLogger {

    override fun cardClass(model: Renderable): KClass<*> {
        return when (model) {
            is HElement -> {
                // Only the listed numbers are mapped; any other, such as 5 or 12, falls to
                // ArticleUnknownCard.
                when (model.type) {
                    0 -> ArticleTextCard::class
                    1 -> ArticleImageCard::class
                    2 -> ArticleVideoCard::class
                    3 -> ArticleAudioCard::class
                    4 -> ArticleTableCard::class
                    10 -> ArticleBreakCard::class
                    11 -> ArticleSeparatorCard::class
                    // ArticleDynamicCard loads its content itself before drawing, so its view may
                    // stay empty at first.
                    13 -> ArticleDynamicCard::class
                    else -> ArticleUnknownCard::class
                }
            }
            is Event -> {
                // Matching is exact and case-sensitive, so "Article" yields UnknownCard, a
                // different fallback from ArticleUnknownCard used above.
                when (model.type) {
                    "article" -> ArticleGrandeCard::class
                    "note" -> NoteVentiCard::class
                    "list" -> ListGridCard::class
                    "payment" -> ArticlePaymentCard::class
                    "section" -> SectionHeaderCard::class
                    "languageMode" -> ArticleLanguageModeCard::class
                    "footer" -> ArticleFooterCard::class
                    "header" -> ArticleHeaderCard::class
                    "authors" -> ArticleAuthorsCard::class
                    "cover" -> ArticleCoverCard::class
                    "empty" -> ArticleEmptyCard::class
                    else -> UnknownCard::class
                }
            }
            else -> ArticleUnknownCard::class
        }
    }
}
