/*
 * Binds a topic event into a square card whose height equals the computed content width. The card
 * takes its colors either from theme attributes or from the topic's own background and text color
 * strings. After the base event binding, it fills in the topic's type, title and participant count
 * and labels a chip as ended or join. A click on the card opens the topic screen for that topic's
 * id.
 */
package com.eldabex.card.event

import android.graphics.Color
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.model.Event
import com.eldabex.page.topic.TopicActivity

import app.ui.theme.ThemeHelper

import org.jetbrains.anko.sdk27.coroutines.onClick

class TopicPremiumCard(
    parent: ViewGroup,
    holder: CardHolder<Event>?
) : EventCard(parent, holder) {
    /**
     * Computed once, on first use, from the parent's width at that moment, then reused for every
     * later bind of this card.
     */
    private val fullWidth by lazy { ThemeHelper.instance.getContentWidth(parent.context, parent.width) }
    override fun layoutResId() = R.layout.card_topic_premium

    private fun parseColor(colorString: String?): Int {
        // The light and dark tokens and the short forms "#fff" and "#000" map to opaque white or
        // black here, because Color.parseColor accepts only six- or eight-digit hex and color
        // names; any other unrecognised string makes it throw IllegalArgumentException.
        return when (colorString) {
            "\$light" -> 0xffffffff.toInt()
            "light" -> 0xffffffff.toInt()
            "#fff" -> 0xffffffff.toInt()
            "\$dark" -> 0xff000000.toInt()
            "dark" -> 0xff000000.toInt()
            "#000" -> 0xff000000.toInt()
            else -> Color.parseColor(colorString)
        }
    }
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        // Without a topic the rest is skipped, so the height, colors, texts and click listener
        // stay as an earlier bind left them.
        val topic = event.topic ?: return
        view.layoutParams.height = fullWidth
        // Assumes the card layout's background is a GradientDrawable; otherwise the cast throws
        // ClassCastException.
        val bg = view.background as GradientDrawable
        if (topic.backgroundColor.isNullOrEmpty()) {
            bg.color = ColorStateList.valueOf(
                ThemeHelper.instance.getThemeAttr(view.context, R.attr.gray7)
            )
            view.findViewById<TextView>(R.id.type).setTextColor(
                ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorSecondary)
            )
            view.findViewById<TextView>(R.id.title).setTextColor(
                ThemeHelper.instance.getThemeAttr(view.context, R.attr.gray100)
            )
            view.findViewById<TextView>(R.id.meta).setTextColor(
                ThemeHelper.instance.getThemeAttr(view.context, R.attr.gray40)
            )
            view.findViewById<Chip>(R.id.action_main).chipBackgroundColor =
                ColorStateList.valueOf(
                    ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorCanvas)
                )
        } else {
            bg.color = ColorStateList.valueOf(
                parseColor(topic.backgroundColor)
            )
            // A custom background with no text color gets black text through the "#000" default.
            val textColor = parseColor(topic.textColor ?: "#000")
            view.findViewById<TextView>(R.id.type).setTextColor(
                textColor
            )
            view.findViewById<TextView>(R.id.title).setTextColor(
                textColor
            )
            view.findViewById<TextView>(R.id.meta).setTextColor(
                textColor
            )
            view.findViewById<Chip>(R.id.action_main).chipBackgroundColor =
                ColorStateList.valueOf(
                    ThemeHelper.instance.getThemeAttr(view.context, R.attr.gray7)
                )
        }
        view.findViewById<TextView>(R.id.type).text = topic.typeText
        view.findViewById<TextView>(R.id.title).text = topic.title
        val participantNumber = topic.participantNumber
        // A count of 0 shows a no-participants message instead of "0" followed by the label.
        view.findViewById<TextView>(R.id.meta).text = if (participantNumber != 0)
            "$participantNumber 人参与" else "还没有人参与"

        if (topic.isExpired) {
            view.findViewById<Chip>(R.id.action_main).text = "已结束"
        } else {
            view.findViewById<Chip>(R.id.action_main).text = "参与"
        }
        // Each bind sets a fresh listener, so a recycled card opens the topic it currently shows.
        view.onClick {
            val context = view.context
            context.startActivity(
                TopicActivity.createIntent(context, topic.id)
            )
        }
    }
}
