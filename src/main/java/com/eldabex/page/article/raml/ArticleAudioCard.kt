/*
 * Renders one audio element of an article as a row with title, duration and a play button.
 * Playback state is shared through the holder's "playAudio" item: bind reads it to choose the
 * pause or play icon, and a click writes this element back into it.
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.Keep
import app.config.ViewIds
import com.eldabex.card.CardHolder
import app.net.TimeFormatter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.raml.model.HElement

@Keep
class ArticleAudioCard(parent: ViewGroup, holder: CardHolder<HElement>?) : ArticleCard(parent,holder) {
    /**
     * Returns a placeholder when the duration is unknown; otherwise converts seconds to
     * milliseconds for the formatter, so 90 becomes 90000.
     */
    private fun formatSeconds(totalSeconds: Long?): String {
        if (totalSeconds == null) {
            return "--:--"
        }

        return TimeFormatter.formatDuration(totalSeconds * 1000L)
    }

    override fun bind(view: View, model: HElement, position: Int) {
        view.findViewById<TextView>(ViewIds.title).text =
            model.media?.title?.takeIf { it.isNotEmpty() } ?: "音频"
        if (model.media?.title.isNullOrEmpty()) {
            view.findViewById<TextView>(ViewIds.title).text = "音频"
        }
        view.findViewById<TextView>(ViewIds.meta).text =
            formatSeconds(model.media?.duration?.toLong())

        // 取当前正在播放的条目
        val currentPlaying = holder?.loadItem("playAudio")
        // Only a stored item that reports itself as the same as this element counts; a missing
        // holder or stored item yields false, so the play icon is shown.
        val isCurrent = currentPlaying?.isSameItem(model) == true

        view.findViewById<FloatingActionButton>(ViewIds.play_btn)
            .setImageResource(
                if (isCurrent) R.drawable.ic_pause_24px
                else R.drawable.ic_play_arrow_24px
            )

        view.findViewById<FloatingActionButton>(ViewIds.play_btn)
            .setOnClickListener {
                // 写回要播放的条目
                holder?.saveItem("playAudio", model)
            }


    }


    override fun layoutResId(): Int {
        return R.layout.article_audio_item
    }
}
