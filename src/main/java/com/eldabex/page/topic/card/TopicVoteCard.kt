/*
 * Renders an event's vote topic as a card. bind rebuilds one child view per option, using a
 * results layout once the user has voted or the topic has expired and a plain layout otherwise,
 * then fills each child through bindOption. Every option view gets a click handler: signed-out
 * users are sent to the login page, otherwise the vote is posted and, on success, the event is
 * saved to the holder under "voted". Deadline text is set only for a positive deadline.
 */
package com.eldabex.page.topic.card

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.asyncApi
import com.eldabex.card.CardHolder
import com.eldabex.card.event.EventCard
import com.eldabex.model.Event
import com.eldabex.model.VoteOption
import com.eldabex.page.account.LoginActivity

import app.config.ViewIds
import app.account2.AccountManager
import app.ui.theme.ThemeHelper
import app.net.TimeFormatter
import app.net.inflate
import app.ext.onClickFast

import kotlin.math.roundToInt

class TopicVoteCard: EventCard {

    constructor(parent: ViewGroup, holder: CardHolder<Event>?):
            super(parent, holder)

    override fun layoutResId(): Int {
        return R.layout.card_topic_vote
    }

    override fun bind(view: View, model: Event, position: Int) {
        val topic = model.topic!!

        val options = topic.options
        // Expired topics show results even if this user never voted, so both cases share the
        // results layout.
        val hasVoted = topic.isVoted || topic.isExpired

        //add option views
        val voteItems = view.findViewById<LinearLayout>(ViewIds.vote_items)
        // Clearing first keeps child index i matching options[i] when a recycled card is bound to
        // another event.
        voteItems.removeAllViews()

        val grid = ThemeHelper.instance.getThemeDimensionPx(view.context, R.attr.grid)
        for (i in options.indices) {
            val layoutId = if(hasVoted) R.layout.voted_option_item else R.layout.unvote_single_option_item
            val optionView = voteItems.inflate<View>(layoutId)

            // Only options after the first get the theme's grid spacing above them.
            if(i > 0) {
                (optionView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = grid
            }

            voteItems.addView(optionView)
        }

        //refresh data of option views
        for(i in options.indices) {
            // Children are read back in insertion order, which relies on the first loop adding
            // exactly one view per option.
            val optionView = voteItems.getChildAt(i)
            bindOption(optionView, model, topic.options[i], hasVoted)
        }

        //deadline
        if(topic.deadline > 0) {
            val deadline = view.findViewById<TextView>(ViewIds.deadline)
            // An expired topic shows a fixed closed notice instead of the formatted date.
            val deadlineText = if(topic.isExpired) {
                "投票已截止"
            }else {
                "截止时间 " + TimeFormatter.formatDate(topic.deadline)
            }
            deadline.text = deadlineText
        }
    }

    private fun bindOption(optionView: View, event: Event, option: VoteOption, hasVoted: Boolean) {
        val topic = event.topic!!

        optionView.onClickFast {
            if(!AccountManager.instance.isLogin()) {
                // Signed-out taps open the login page and send no request.
                LoginActivity.start(optionView.context, "reply")
                return@onClickFast
            }

            optionView.context.asyncApi<ApiResult>(ApiRequest {
                path = "/v2/community.topic.vote"

                params = mapOf(
                    "vote" to option.id.toString(),
                    "id" to topic.id.toString()
                )
            }) { result ->
                if(result.ok) {
                    val toast = Toast.makeText(optionView.context, "已投票", Toast.LENGTH_SHORT)
                    toast.show()
                    // Only success notifies the holder; a failure only shows the server's error
                    // description or a fallback message.
                    holder?.saveItem("voted", event)
                }else{
                    val toast = Toast.makeText(optionView.context, result.error?.desc ?: "投票失败", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }

        if(hasVoted) {
            //计算百分比
            var total = 0
            for(op in topic.options) {
                total += op.participantNumber
            }

            // With counts 3 and 1, the total of 4 gives 25 per vote, so the options show 75% and
            // 25%. A zero total gives 0% everywhere instead of dividing by zero. Rounding can
            // leave the sum off 100, as with 1, 1, 1 showing 33% each.
            val percentPerVote = if(total == 0) 0f else 100f / total
            val percentage = (option.participantNumber * percentPerVote).roundToInt()

            //判断该选项是否已选
            var found = -1
            // found stays -1 unless the current account's uid is among this option's participant
            // users. The caption gets the check mark only when it is found.
            for((i, user) in option.participantUsers.withIndex()) {
                if(user.uid == AccountManager.instance.getUid()) {
                    found = i
                    break
                }
            }

            //显示进度
            optionView.findViewById<ProgressBar>(ViewIds.progress).progress = percentage
            optionView.findViewById<TextView>(ViewIds.caption).text = if(found >= 0) option.content + " √" else option.content
            optionView.findViewById<TextView>(ViewIds.meta).text = "${option.participantNumber} 人 · ${percentage}%"
        }else{
            (optionView as TextView).text = option.content
        }
    }
}
