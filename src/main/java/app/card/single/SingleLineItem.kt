/*
 * Describes one SingleLineCard row. The defaults give a titled row with a divider and no icon,
 * meta or indicator.
 */
package app.card.single

import com.eldabex.R

/**
 * The card ignores indicatorResourceId unless hasIndicator is true.
 */
data class SingleLineItem(val title: String = "",
                          val isSystemTitle: Boolean = false,
                          val meta: String? = null,
                          val largeMeta: Boolean = false,
                          val iconResourceId: Int? = null,
                          val iconUrl: String? = null,
                          val hasDivider: Boolean = true,
                          val indicatorResourceId: Int = R.drawable.ic_keyboard_arrow_right_24px,
                          val hasIndicator: Boolean = false)
