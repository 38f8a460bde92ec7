/*
 * Shows one lyrics line as a card. Each bind gives the markable text view the row's position and
 * start time, shows that start formatted in the meta label, then sets the line's text.
 */
package com.eldabex.card.transcript

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.Keep

import com.eldabex.R
import app.config.ViewIds
import com.eldabex.card.Card
import com.eldabex.card.CardHolder
import com.eldabex.model.Lyrics
import com.eldabex.raml.ui.MarkableTextView
import app.net.TimeFormatter

@Keep
class LyricsCard(parent: ViewGroup, holder: CardHolder<Lyrics.Item>?) : Card<Lyrics.Item>(parent, holder) {
    init {
        // Keeps the text view under the R.id.markable tag of the container, set once per card
        // rather than on every bind.
        containerView.setTag(R.id.markable, containerView.findViewById<MarkableTextView>(ViewIds.text))
    }

    override fun bind(view: View, model: Lyrics.Item, position: Int) {
        super.bind(view, model, position)

        view.findViewById<MarkableTextView>(ViewIds.text).position = position
        view.findViewById<MarkableTextView>(ViewIds.text).timestamp = model.start.toLong()

        view.findViewById<TextView>(ViewIds.meta).text = TimeFormatter.formatDuration(model.start.toLong())
        view.findViewById<MarkableTextView>(ViewIds.text).text = model.text
    }

    override fun layoutResId(): Int = R.layout.card_lyrics_item
}
