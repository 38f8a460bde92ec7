/*
 * Binds a SingleIconItem into a card view. After the base Card binding, it shows either a local
 * drawable or a circle-cropped remote image as the icon, or hides the icon. It then sets the
 * caption and hides it when the caption is blank.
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
import com.eldabex.R
import com.eldabex.card.Card

class SingleIconCard(parent: ViewGroup, store: KeyValueStore<SingleIconItem>?) : Card<SingleIconItem>(parent, null) {
    override fun layoutResId(): Int {
        return R.layout.card_single_icon;
    }

    override fun bind(view: View, model: SingleIconItem, position: Int) {
        super.bind(view, model, position)

        // When both are set, the resource id takes priority over the URL. With neither set, GONE
        // removes the icon from the layout rather than leaving an empty gap.
        if (model.iconResourceId != null) {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.icon).setImageResource(model.iconResourceId!!)
        } else if (model.iconUrl != null) {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.icon).setUrl(model.iconUrl!!, imageOptions {
                circleCrop = true
            })
        } else {
            view.findViewById<ImageView>(ViewIds.icon).visibility = View.GONE
        }

        view.findViewById<TextView>(ViewIds.caption).text = model.caption
        // The caption is hidden for both null and empty text.
        view.findViewById<TextView>(ViewIds.caption).visibility = model.caption.isNullOrEmpty().not().toVisibility()
    }
}
