/*
 * Replaces member-only article content with a paywall prompt. After the base EventCard binding, it
 * reads the login state and sets the tip text and the main button's action. Logged-out users are
 * asked to log in and sent to LoginActivity. Logged-in users are asked to buy and sent to the
 * membership intent.
 */
package com.eldabex.page.article.raml

import org.jetbrains.anko.sdk27.coroutines.onClick

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import com.eldabex.page.account.LoginActivity

import app.config.ViewIds
import app.account2.AccountManager
import app.deeplink.DeepLinkRouter


class ArticlePaymentCard(parent: ViewGroup, holder: CardHolder<Event>) : EventCard(parent, holder) {

    override fun layoutResId(): Int = R.layout.article_payment

    override fun bind(view: View, event: Event, position: Int) {
        // The base binding runs first, so the tip text and button handler set below override
        // whatever it put there.
        super.bind(view, event, position)

        // Login state is read only at bind time, so the prompt changes only when the card is bound
        // again.
        if (AccountManager.instance.isLogin().not()) {
            view.findViewById<TextView>(ViewIds.tip).run { text = "本文章是会员专属，请登录后查看" }
            // Setting onClick on each bind replaces the earlier handler, so a rebound view never
            // keeps the other branch's action.
            view.findViewById<ExtendedFloatingActionButton>(ViewIds.action_main).run {
                // Click handler runs as a coroutine with the default context
                this.onClick(handler = {
                    LoginActivity.start(view.context)
                })
            }
        } else {
            view.findViewById<TextView>(ViewIds.tip).run { text = "本文章是会员专属，请购买后查看" }
            view.findViewById<ExtendedFloatingActionButton>(ViewIds.action_main).run {
                // Click handler runs as a coroutine with the default context
                this.onClick(handler = {
                    view.context.startActivity(DeepLinkRouter.Companion.createMembershipIntent(view.context))
                })
            }
        }
    }
}
