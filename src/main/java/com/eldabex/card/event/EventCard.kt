/*
 * Gives event cards a shared way to fill an article's source row. The row has an icon, a meta line
 * of source name and date, and a click that opens the source list through a deep link. A brand
 * logo from the event's list info is used before the plain list icon, and showing the logo drops
 * the source name. Callers can hide the icon, the source name or the date with flags.
 */
package com.eldabex.card.event

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import card.paging.KeyValueStore
import app.net.ImageOptions
import app.net.setUrl
import app.ui.theme.ThemeHelper
import app.deeplink.DeepLinkRouter
import com.eldabex.R
import com.eldabex.card.Card
import com.eldabex.model.Event

@Keep
abstract class EventCard(parent: ViewGroup, holder: KeyValueStore<Event>?) :
    Card<Event>(parent, holder) {
    fun bindArticleFrom(
        view: View,
        event: Event,
        hideIcon: Boolean = false,
        hideSource: Boolean = false,
        hideDate: Boolean = false
    ) {
        val listInfo = event.originalListInfo
        val logotypeInfo = event.originalListInfo?.logotypeInfo

        // When a logo is shown, this flag drops the source name from the meta text and turns off
        // the click navigation.
        var titleHidden = false
        val icon = view.findViewById<ImageView>(R.id.icon)
        // The icon defaults to a 20dp square, converted to pixels.
        val standardWidth = ThemeHelper.instance.dpToPx(20).toInt()
        var width = standardWidth
        var height = standardWidth
        if (hideIcon) {
            icon?.visibility = View.GONE
        } else {
            if (null != logotypeInfo) {
                icon?.visibility = View.VISIBLE
                titleHidden = true
                // The width is recomputed from the logo only when its height is positive. The
                // height stays at 20dp.
                if (logotypeInfo.height > 0) {
                    width = logotypeInfo.computeWidth(standardWidth)
                }
                icon.setUrl(logotypeInfo.url)
            } else {
                val iconUrl = listInfo?.icon
                if (!iconUrl.isNullOrEmpty()) {
                    icon?.visibility = View.VISIBLE
                    val options = ImageOptions.Builder().apply {
                        circleCrop = true
                    }.build()
                    icon.setUrl(iconUrl, options)
                } else {
                    icon?.visibility = View.GONE
                }
            }
        }
        // The size is applied on every path, even when the icon is hidden.
        icon.layoutParams.width = width
        icon.layoutParams.height = height

        val meta = SpannableStringBuilder()
        if (!titleHidden && !hideSource) {
            listInfo?.name?.let {
                meta.append(it)
            }
        }
        // This marks where the date will start, so the colour span covers only the date text.
        val titleLength = meta.length

        if (!hideDate) {
            // The separator appears only after a source name. A name "N" and date "D" give "N ·
            // D", and no name gives just "D". A null date appends nothing, which leaves a
            // zero-length span.
            val timeText = event.article?.dateString?.let {
                if (meta.isNotEmpty()) {
                    " · $it"
                } else {
                    it
                }
            }
            meta.append(timeText ?: "")

            val timeColor = ThemeHelper.instance.resolveAttrData(view.context, R.attr.gray40)
            meta.setSpan(
                ForegroundColorSpan(timeColor),
                titleLength,
                meta.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }

        view.findViewById<TextView>(R.id.meta).text = meta

        // Navigation needs a visible source name and non-null list info. listId must then be
        // non-null, because !! throws otherwise.
        view.onClick {
            if (!titleHidden && !hideSource) {
                listInfo?.let {
                    view.context.startActivity(DeepLinkRouter.createMagazineIntent(view.context, it.listId!!))
                }
            }
        }
    }
}
