/*
 * Shows either the spinner or the message, depending on whether the load state is FAILED; only a
 * failed footer responds to taps.
 */
package com.eldabex.card

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import card.paging.CardLoader.LoadStatus
import card.paging.CardLoader.NetworkState
import com.eldabex.R

/** The footer of a paged list: a spinner while loading, the error and a tap to retry after a failure. */
class LoadMoreCard(parent: ViewGroup, private val retry: () -> Unit) : Card<NetworkState>(parent, null) {

    override fun layoutResId(): Int = R.layout.card_load_more

    override fun bind(view: View, model: NetworkState, position: Int) {
        // Any added binders run before the footer sets up its own views.
        super.bind(view, model, position)
        val failed = model.status == LoadStatus.FAILED
        view.findViewById<ProgressBar>(R.id.loading).visibility = if (failed) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.message).apply {
            visibility = if (failed) View.VISIBLE else View.GONE
            // A null msg falls back to the built-in retry text.
            text = model.msg ?: "加载失败，点击重试"
        }
        // The listener is cleared when the state is not failed, so a tap cannot start a retry
        // while a load is under way.
        view.setOnClickListener(if (failed) View.OnClickListener { retry() } else null)
    }
}
