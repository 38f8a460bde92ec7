/*
 * Fills a grid card with an Event's list info: the list icon, title, subscriber line, and an
 * optional image or text badge. The base class binds the event first; then the icon's look is
 * chosen from list.type, and for any other type from list.contentType. That choice sets four
 * things: circle crop or rounded corners, the icon padding, the badge image and the badge text.
 * The icon is then loaded with Glide. When event.listInfo is null, the grid fields are left
 * untouched.
 */
package com.eldabex.card.event

import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.config.AppConfigHolder
import com.eldabex.card.CardHolder
import app.ui.theme.ThemeHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.eldabex.R
import com.eldabex.model.Event
import kotlinx.android.synthetic.main.card_list_grid.view.*
import kotlin.math.roundToInt

class ListGridCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {

    init {
        // Both binders are added once, when the card is built, not on every bind.
        addBinders(ArticleClickBinder(), EventActionBinder())
    }

    override fun bind(view: View, event: Event, position: Int) {
        // The base binding runs before the list fields are filled in; with no listInfo nothing
        // below runs and the views keep what they last showed.
        super.bind(view, event, position)

        event.listInfo?.let { list ->
            val context = view.context

            // The dark icon is picked only when the theme sets isDarkMode and iconDark is non-null
            // and non-empty; otherwise the light icon is used, which may itself be null or empty.
            val listIcon = if (ThemeHelper.instance.hasThemeAttr(context, R.attr.isDarkMode) and (list.iconDark?.isNotEmpty() ?: false)) {
                list.iconDark
            } else {
                list.icon
            }

            // 1 dp rounded to whole pixels, the thin padding given to circle-cropped icons.
            val borderWidth = ThemeHelper.instance.dpToPx(1).roundToInt()
            // Icon padding; starts at the grid default and is adjusted by list type below
            var gridBorderWidth = ThemeHelper.instance.dpToPx(12).roundToInt()
            val gridListBadge: String?
            val gridBadgeIcon: Int?
            val isCircle: Boolean
            val isRound: Boolean

            // Example: a list whose type is none of the three named ones, with contentType "rss",
            // gets 8 dp rounded corners, zero padding and the text badge "Feed". A "magazine" gets
            // a circle crop but keeps the 12 dp default padding.
            when (list.type) {
                "publication" -> {
                    isCircle = true
                    isRound = false
                    gridBorderWidth = borderWidth

                    gridListBadge = null
                    gridBadgeIcon = null
                }

                "user" -> {
                    isCircle = true
                    isRound = false
                    gridBorderWidth = borderWidth

                    gridListBadge = null
                    gridBadgeIcon = null
                }

                "magazine" -> {
                    isCircle = true
                    isRound = false

                    gridListBadge = null
                    gridBadgeIcon = null
                }

                else -> when (list.contentType) {
                    "rss" -> {
                        isCircle = false
                        isRound = true
                        gridBorderWidth = 0

                        gridListBadge = "Feed"
                        gridBadgeIcon = null
                    }

                    "podcast" -> {
                        isCircle = false
                        isRound = true
                        gridBorderWidth = 0

                        gridListBadge = "Feed"
                        gridBadgeIcon = null
                    }

                    "wechat" -> {
                        isCircle = true
                        isRound = false
                        gridBorderWidth = borderWidth

                        gridListBadge = null
                        gridBadgeIcon = R.drawable.wechat_badge
                    }

                    else -> {
                        isCircle = false
                        isRound = true
                        gridBorderWidth = 0

                        gridListBadge = "App"
                        gridBadgeIcon = null
                    }
                }
            }

            // Checking isLoggable first skips building the message string when INFO logging is off
            // for this tag.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "list ${list.listId} is round $isCircle $isRound, border size $gridBorderWidth, badge icon $gridBadgeIcon and text $gridListBadge")
            }

            // The circle crop takes priority over rounded corners. Each branch also sets or clears
            // the background, because the view may have been bound before to a list of another
            // kind.
            if (!listIcon.isNullOrEmpty()) {
                var listIconRequest = Glide.with(view).load(listIcon)

                if (isCircle) {
                    listIconRequest = listIconRequest.apply(RequestOptions.circleCropTransform())
                    view.icon.setBackgroundResource(R.drawable.circle_dark)
                } else if (isRound) {
                    listIconRequest = listIconRequest.apply(
                            RequestOptions.bitmapTransform(RoundedCorners(ThemeHelper.instance.dpToPx(8).toInt()))
                    )
                    view.icon.background = null
                } else if (gridBorderWidth > 0) {
                    view.icon.setBackgroundColor(R.attr.gray7)
                } else {
                    view.icon.background = null
                }
                listIconRequest.into(view.icon)
            } else {
                // A recycled card lets go of the previous list's icon and its pending load.
                Glide.with(view).clear(view.icon)
                view.icon.setBackgroundResource(R.drawable.circle_dark)
            }
            // Padding is set on both the icon and no-icon paths, so the previous list's inset is
            // always replaced.
            view.icon.setPadding(
                    gridBorderWidth,
                    gridBorderWidth,
                    gridBorderWidth,
                    gridBorderWidth
            )

            // The badge image is made INVISIBLE, so it keeps its layout space, while the text
            // badge below uses GONE and collapses.
            if (gridBadgeIcon != null) {
                view.badge.visibility = View.VISIBLE
                view.badge.setImageResource(gridBadgeIcon)
            } else {
                view.badge.visibility = View.INVISIBLE
            }

            if (gridListBadge != null) {
                view.badge_text.visibility = View.VISIBLE
                view.badge_text.text = gridListBadge
            } else {
                view.badge_text.visibility = View.GONE
            }

            view.title.text = list.name
            // An app-wide config flag decides whether the meta line shows the subscriber count
            // with its fixed suffix.
            if (AppConfigHolder.config.isSubscriberCountVisible()) {
                view.meta.text = "${list.subscriberNumber} 人订阅"
            } else {
                view.meta.visibility = View.GONE
            }
        }
    }

    override fun layoutResId(): Int = R.layout.card_list_grid
}
