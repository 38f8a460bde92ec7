/*
 * Shows an audio article's intro text: after the base event binding, the article's content markup
 * is converted to plain text, or the intro is emptied when there is none.
 */
package com.eldabex.page.article.audio

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.ViewIds
import com.eldabex.card.CardHolder
import com.eldabex.R
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import com.eldabex.raml.model.HElement

class AudioIntroCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent,holder) {
    override fun bind(view: View, event: Event, position: Int) {
        super.bind(view, event, position)
        if(event.article?.contentHtml!=null){
            view.findViewById<TextView>(ViewIds.intro).text = HElement.formatRamlToText(event.article!!.contentHtml)
        }
        else{
            // Emptied explicitly so the view never keeps text set by an earlier bind.
            view.findViewById<TextView>(ViewIds.intro).text =""

        }
    }

    override fun layoutResId(): Int {
        return R.layout.audio_intro
    }
}
