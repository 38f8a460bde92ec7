/*
 * Binds a SingleLineItem into a one-row card. After the base Card binding, it fills the icon,
 * title, meta text, divider and trailing indicator from the item's fields. Text styles come from
 * theme attributes chosen by the item's flags. Each bind sets them explicitly rather than relying
 * on what the view held before. Subclasses can override only layoutResId to change the layout and
 * keep this binding.
 */
package app.card.single

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.config.ViewIds
import card.paging.KeyValueStore
import app.net.imageOptions
import app.net.setUrl
import app.net.toVisibility
import app.ui.theme.ThemeHelper
import com.eldabex.R
import com.eldabex.card.Card

open class SingleLineCard(parent: ViewGroup, store: KeyValueStore<SingleLineItem>?) : Card<SingleLineItem>(parent, store) {
    override fun layoutResId(): Int {
        return R.layout.card_single_line;
    }

    override fun bind(view: View, model: SingleLineItem, position: Int) {
        super.bind(view, model, position)

        // This uses the same priority as SingleIconCard: a drawable id beats an icon URL, and with
        // neither the icon is GONE.
        if (model.iconResourceId != null) {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.icon).setImageResource(model.iconResourceId)
        } else if (model.iconUrl != null) {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.icon).setUrl(model.iconUrl, imageOptions {
                circleCrop = true
            })
        } else {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.GONE
        }

        view.findViewById<TextView>(ViewIds.title).text = model.title
        if (model.isSystemTitle) {
            ThemeHelper.instance.applyTextAppearance(view.findViewById<TextView>(ViewIds.title), R.attr.textAppearanceSubtitle4)
        } else {
            ThemeHelper.instance.applyTextAppearance(view.findViewById<TextView>(ViewIds.title), R.attr.textAppearanceSubtitle2)
        }

        view.findViewById<TextView>(ViewIds.meta).text = model.meta
        // Both branches set an appearance, so a large-meta style cannot linger on the view from an
        // earlier bind.
        if (model.largeMeta) {
            ThemeHelper.instance.applyTextAppearance(view.findViewById<TextView>(ViewIds.meta), R.attr.textAppearanceSubtitle1)
        } else {
            ThemeHelper.instance.applyTextAppearance(view.findViewById<TextView>(ViewIds.meta), R.attr.textAppearanceCaption1)
        }

        view.findViewById<View>(ViewIds.divider).visibility = model.hasDivider.toVisibility()

        view.findViewById<ImageView>(ViewIds.indicator).visibility = model.hasIndicator.toVisibility()
        // The indicator image is set only when it is shown. Without an explicit id, the default
        // arrow drawable from SingleLineItem is used.
        if (model.hasIndicator) {
            view.findViewById<ImageView>(ViewIds.indicator).setImageResource(model.indicatorResourceId)
        }
    }
}
