/*
 * Binds an event's user into the large user card: a circle-cropped avatar, the name, the
 * description and an optional annotation text, on top of what EventCard.bind fills in. Each bind
 * reads the holder's stored "selectionMode" item to choose one of three modes. "selection" shows a
 * checkbox, and taps toggle event.isSelected and report the event back through holder.saveItem.
 * "follow" shows the follow chip instead. Any other value hides the action area, and taps open the
 * user's page.
 */
package com.eldabex.card.event

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.chip.Chip
import com.eldabex.R
import com.eldabex.card.CardHolder
import app.net.ImageOptions
import app.net.setUrl
import com.eldabex.model.Event
import app.deeplink.DeepLinkRouter


class UserGrandeCard(parent: ViewGroup, holder: CardHolder<Event>?) : EventCard(parent, holder) {
    /**
     * Shows a checked box only when isSelected is exactly true; null and false both show the empty
     * outline.
     */
    private fun updateSelectionIcon(view: View, isSelected: Boolean?) {
        val selectionIcon = view.findViewById<ImageView>(R.id.selection)
        val iconRes = if (isSelected == true)
            R.drawable.ic_check_box_24px
        else
            R.drawable.ic_check_box_outline_blank_24px
        selectionIcon.setImageResource(iconRes)
    }

    override fun bind(view: View, event: Event, position: Int) {
        // The base binding runs first, so the user fields set below are filled in on top of it.
        super.bind(view, event, position)
        val avatar = view.findViewById<ImageView>(R.id.user_avatar)
        avatar.setUrl(event.user?.avatar, ImageOptions.Builder().apply { circleCrop = true }.build())

        val name = view.findViewById<TextView>(R.id.user_name)
        name.text = event.user?.name

        val desc = view.findViewById<TextView>(R.id.user_desc)
        desc.text = event.user?.desc

        val text = event.note?.annotation?.text
        // The text view is hidden when the text is null or empty; otherwise it is set back to
        // VISIBLE, since a recycled view may still be GONE.
        if (text.isNullOrEmpty()) {
            val textView = view.findViewById<TextView>(R.id.text)
            textView.visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.text).also {
                it.text = text
                it.visibility = View.VISIBLE
            }
        }

        val chipText = if (event.user?.identity.isNullOrEmpty()) {
            event.user?.followerCount
        } else {
            event.user?.identity
        }

        // Read again on every bind; a null holder or a missing item falls through to the default
        // branch.
        val selectionMode = holder?.loadItem("selectionMode")?.type
        if (selectionMode=="selection") {
            val actionMain = view.findViewById<FrameLayout>(R.id.action_main)
            actionMain.visibility = View.VISIBLE

            val selectionIcon = view.findViewById<ImageView>(R.id.selection)
            selectionIcon.visibility = View.VISIBLE

            val actionFollow = view.findViewById<Chip>(R.id.action_follow)
            actionFollow.visibility = View.GONE

            updateSelectionIcon(view, event.isSelected)

            // Clicking the card toggles its selection and notifies the holder
            view.onClick {
                // Null counts as unselected, so the first tap on a fresh event sets true and the
                // next tap sets false.
                event.isSelected = !(event.isSelected ?: false)
                updateSelectionIcon(view, event.isSelected)
                // The holder receives the same event object, carrying its updated flag.
                holder?.saveItem("selectionChanged", event)
            }
        } else if (selectionMode=="follow") {
            val actionMain = view.findViewById<FrameLayout>(R.id.action_main)
            actionMain.visibility = View.VISIBLE
            val selectionIcon = view.findViewById<ImageView>(R.id.selection)
            selectionIcon.visibility = View.GONE
            val actionFollow = view.findViewById<Chip>(R.id.action_follow)
            actionFollow.visibility = View.VISIBLE
        } else {
            val actionMain = view.findViewById<FrameLayout>(R.id.action_main)
            actionMain.visibility = View.GONE
            // Clicking the card opens the user's page
            view.onClick {
                // Needs a non-null user and uid; the !! throws if either is null.
                view.context.startActivity(DeepLinkRouter.createUserIntent(view.context, event.user?.uid!!))
            }
        }
    }

    override fun layoutResId() = R.layout.card_user_grande
}
