/*
 * Binds an article header card from an Event, layered on top of the base EventCard binding. It
 * sets the title and, for public articles with a web address, makes the title open that address.
 * What follows depends on whether the article is fetched and on the app config's logo flag. A
 * fetched article gets the logo block, when enabled, and its first writer's avatar and name; an
 * unfetched one has its logo hidden. In both cases the "from" row goes through bindArticleFrom.
 */
package com.eldabex.page.article.raml

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.config.AppConfigHolder
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Article
import com.eldabex.model.Event
import app.deeplink.DeepLinkRouter
import app.net.ImageOptions
import app.net.setUrl


/**
 * Keeps parent as a property and passes both arguments straight to EventCard; holder may be null.
 */
open class ArticleHeaderCard(
    val parent: ViewGroup,
    holder: CardHolder<Event>?
) : EventCard(parent, holder) {
    override fun bind(view: View, event: Event, position: Int) {
        // Runs the base binding first, so everything below applies on top of what EventCard sets.
        super.bind(view, event, position)
        when (val article = event.article) {
            // With no article, this card changes none of the header views.
            null -> Unit
            else -> {
                view.findViewById<TextView>(R.id.title).text = article.title
                if (event.article?.copyrightType == Article.COPYRIGHT_PUBLIC && event.article?.webUrl.isNullOrEmpty().not()) {
                    view.findViewById<TextView>(R.id.title).onClick {
                        // The !! relies on the non-empty check above, though webUrl is read again
                        // when the click happens.
                        DeepLinkRouter.openUrl(view.context, event.article?.webUrl!!, false)
                    }
                }
                // Only a fetched article reaches the logo flag and the writer lookup.
                when (article.isFetched) {
                    true -> {
                        when {
                            AppConfigHolder.config.isLogoEnabled() -> {
                                view.findViewById<LinearLayout>(R.id.logo).visibility =
                                    View.VISIBLE
                                bindArticleFrom(view.findViewById<LinearLayout>(R.id.logo), event)
                            }
                            else -> {
                                view.findViewById<LinearLayout>(R.id.logo).visibility =
                                    View.GONE
                            }
                        }
                        // Avatar and name are shown or hidden together, depending on whether
                        // writers.firstOrNull() yields a user.
                        when (val user = article.writers.firstOrNull()) {
                            null -> {
                                view.findViewById<ImageView>(R.id.user_avatar).visibility =
                                    View.GONE
                                view.findViewById<TextView>(R.id.user_name).visibility =
                                    View.GONE
                            }
                            else -> {
                                view.findViewById<ImageView>(R.id.user_avatar).visibility =
                                    View.VISIBLE
                                view.findViewById<TextView>(R.id.user_name).visibility =
                                    View.VISIBLE
                                // Fresh circle-crop options are built on each bind.
                                view.findViewById<ImageView>(R.id.user_avatar)
                                    .setUrl(
                                        user.avatar,
                                        ImageOptions.Builder().apply { circleCrop = true }.build())
                                view.findViewById<TextView>(R.id.user_name).text =
                                    user.name
                            }
                        }
                        // Uses the two-argument form, unlike the unfetched branch below.
                        bindArticleFrom(view.findViewById<LinearLayout>(R.id.from), event)
                    }
                    else -> {
                        // For an unfetched article the logo is hidden whatever the config says.
                        view.findViewById<LinearLayout>(R.id.logo).visibility =
                            View.GONE
                        // With the logo disabled in the app config, the source line keeps its icon
                        // and name, so it covers what the logo would show.
                        bindArticleFrom(
                            view.findViewById<LinearLayout>(R.id.from),
                            event,
                            AppConfigHolder.config.isLogoEnabled(),
                            AppConfigHolder.config.isLogoEnabled()
                        )
                    }
                }
            }
        }

    }

    /**
     * Every id looked up in bind must exist in this layout.
     */
    override fun layoutResId(): Int {
        return R.layout.article_header
    }
}
