/*
 * Binds a Membership to the card_membership layout, choosing colors, images, labels and progress
 * text from the membership's flags. bind first runs the Card base binding, then takes one of two
 * branches. When isPro is true, the card gets the qingmang background and shows the progress bar
 * and expiry line. Otherwise both are hidden and the locked state is shown. After either branch,
 * the upgrade chip is made visible and a click on the whole card opens MembershipActivity.
 */
package app.card.membership

import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import androidx.core.text.inSpans
import com.eldabex.R
import com.eldabex.card.Card
import com.eldabex.model.Membership
import com.eldabex.page.account.MembershipActivity
import app.ui.theme.ThemeHelper
import app.util.AppHelpers
import card.paging.KeyValueStore
import kotlinx.android.synthetic.main.card_membership.view.*
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Open so that other cards can extend it; the nullable store is passed straight to the Card base.
 */
open class MembershipCard(parent: ViewGroup, store: KeyValueStore<Membership>?) : Card<Membership>(parent, store) {

    override fun layoutResId() = R.layout.card_membership

    override fun bind(view: View, membership: Membership, position: Int) {
        super.bind(view, membership, position)
        // The pro branch sets colorOnQingmang on the text views first, and later steps may
        // override those colors.
        if (membership.isPro) {
            val colorOnQingmang = ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorOnQingmang)
            view.setBackgroundResource(R.drawable.qingmang_round_background)

            view.progress_bar.visibility = View.VISIBLE

            view.progress_detail.setTextColor(colorOnQingmang)

            view.membership_status.setImageResource(R.drawable.ic_lock_open_24px)
            view.membership_expire.apply {
                visibility = View.VISIBLE
                setTextColor(colorOnQingmang)
            }

            view.membership_name.apply {
                setTextColor(colorOnQingmang)
            }

            view.membership_upgrade.apply {
                setChipBackgroundColor(
                    ColorStateList.valueOf(
                        ThemeHelper.instance.getThemeAttr(
                            view.context,
                            R.attr.gray7
                        )
                    )
                )
            }
            // Three cases pick the illustration and chip label: isProPlus and not expired gives
            // the infinity image, while expired ProPlus and plain pro both give the pro image,
            // each with its own label.
            if (membership.isProPlus) {
                if (membership.isExpired) {
                    view.illustration.setImageResource(R.drawable.membership_card_pro)
                    view.membership_upgrade.setText("还我无敌猫罐头")
                } else {
                    view.illustration.setImageResource(R.drawable.membership_card_infinity)
                    view.membership_upgrade.setText("延长无敌猫罐头")
                }
            } else {
                view.illustration.setImageResource(R.drawable.membership_card_pro)
                view.membership_upgrade.setText("来点无敌猫罐头")
            }
            AppHelpers.bindMembershipProgress(view.progress_bar, membership, true)

            // This test uses isValidProPlus, not the isProPlus check above, so an expired ProPlus
            // member falls to the limited branch.
            if (membership.isValidProPlus) {
                view.membership_expire.apply {
                    // Replaces the colorOnQingmang text color set earlier with gray100.
                    setTextColor(ThemeHelper.instance.getThemeAttr(context, R.attr.gray100))
                    text = "无敌猫罐头剩余 ${membership.leftDays} 天，可以随便订阅"
                }

                // Only the appended total falls inside the strikethrough. For example, with 12
                // current and 50 max the text reads "已订阅 12 个 / 共 50 个", and only "共 50 个" is
                // struck through.
                val string = SpannableStringBuilder("已订阅 ${membership.currentFeedsNumber} 个 / ").apply {
                    inSpans(StrikethroughSpan()) {
                        append("共 ${membership.maxProFeedsNumber} 个")
                    }
                }
                // Wraps the builder's text and spans in a SpannableString before assigning it.
                view.progress_detail.text = SpannableString(string)
            } else {
                view.membership_expire.text = "无敌猫罐头已过期，需遵守限制"
                // The expiry text is gray100 while isEnableFeeds holds, and colorError when it
                // does not.
                if (membership.isEnableFeeds)
                    view.membership_expire.setTextColor(ThemeHelper.instance.getThemeAttr(view.membership_expire.context, R.attr.gray100))
                else
                    view.membership_expire.setTextColor(ThemeHelper.instance.getThemeAttr(view.membership_expire.context, R.attr.colorError))
                view.progress_detail.text = "已订阅 ${membership.currentFeedsNumber} 个 / 共 ${membership.maxProFeedsNumber} 个"
            }

        } else {
            // The non-pro branch resets colors, images and visibility that a pro bind of the same
            // view would have set.
            val color = ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorOnCanvas)
            view.setBackgroundResource(R.drawable.gray_round_background)

            view.illustration.setImageResource(R.drawable.membership_card_none)

            view.membership_status.setImageResource(R.drawable.ic_lock_24px)
            view.membership_expire.apply {
                // The expiry line is hidden, but its text color is still reset.
                visibility = View.GONE
                setTextColor(color)
            }
            view.progress_detail.setTextColor(color)

            view.membership_name.apply {
                setTextColor(color)
            }

            view.progress_bar.visibility = View.GONE
            view.progress_detail.text = "可以订阅任意主题，无法订阅公众号、Feed 和 App。"
            view.membership_upgrade.apply {
                setChipBackgroundColor(ColorStateList.valueOf(ThemeHelper.instance.getThemeAttr(view.context, R.attr.colorCanvas)))
                setText("解锁 Pro")
            }
        }
        // Runs for both branches, so the upgrade chip is always visible after bind.
        view.membership_upgrade.visibility = View.VISIBLE

        // Sets the card's click handler on every bind; the handler reads the context from the view
        // when clicked.
        view.onClick {
            info { "goto membership activity" }
            val context = view.context
            context.startActivity(context.intentFor<MembershipActivity>())
        }
    }
}
