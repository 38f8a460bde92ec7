/*
 * Shows one event's article as a large card. The card has a title, or the summary when there is no
 * title, a thumbnail picked by content type, and a footer row with the date. Each bind first runs
 * the base card's binding and then fills these views in turn. The footer row is built by the
 * shared bindArticleFrom with the icon and source hidden. The article click binder and the event
 * action binder are registered once, when the card is constructed.
 */
package com.eldabex.card.event

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.config.ViewIds
import card.paging.KeyValueStore
import app.ui.theme.ThemeHelper
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.model.Event

class ArticleGrandeCard(parent: ViewGroup, holder: KeyValueStore<Event>?) :
    EventCard(parent, holder) {

    private fun bindThumbnail(itemView: View, data: Event) {
        // Image and imageSet articles use their first image, and video articles use their first
        // video's cover. Any other type falls back to the article thumbnail. A missing article or
        // content type gives no cover, and so does a video article with an empty video list.
        val cover = when (data.article?.contentType) {
            null -> null

            "image", "imageSet" -> {
                data.article?.images?.firstOrNull()
            }

            "video" -> {
                data.article?.videos?.firstOrNull()?.cover
            }

            else -> data.article?.thumbnail
        }

        if (cover != null) {
            // The 160dp target width is converted to pixels before it is passed to
            // computeThumbnail.
            val width = ThemeHelper.instance.dpToPx(160).toInt()
            Glide.with(itemView).load(cover.computeThumbnail(width))
                .into(itemView.findViewById<ImageView>(ViewIds.thumbnail))
            itemView.findViewById<ImageView>(ViewIds.thumbnail).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(ViewIds.thumbnail).visibility = View.GONE
        }

        // 只有视频且有封面时显示播放按钮
        if (data.article?.contentType == "video" && cover != null) {
            itemView.findViewById<FloatingActionButton>(ViewIds.play_btn).visibility =
                View.VISIBLE
        } else {
            itemView.findViewById<FloatingActionButton>(ViewIds.play_btn).visibility = View.GONE
        }
    }

    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)

        view.findViewById<TextView>(ViewIds.title).text = event.article?.title
        // The title and the description are never both shown. Each branch sets both visibilities,
        // so the result does not depend on how the views were left before.
        if (event.article?.title == null) {
            view.findViewById<TextView>(ViewIds.title).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.description).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.description).text = event.article?.summary
        } else {
            view.findViewById<TextView>(ViewIds.title).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.description).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.description).text = null
        }

        bindThumbnail(view, event)

        // Both hide flags are true, so this row shows only the date. Because the source is hidden,
        // the row's click handler never opens anything.
        bindArticleFrom(view.findViewById<LinearLayout>(ViewIds.from), event, true, true)
    }

    init {
        addBinders(ArticleClickBinder(), EventActionBinder())
    }

    override fun layoutResId(): Int = R.layout.card_article_grande
}
