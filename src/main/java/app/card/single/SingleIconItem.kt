/*
 * Holds the values for SingleIconCard, and every field may be absent.
 */
package app.card.single

data class SingleIconItem(val caption: String? = null,
                          val iconResourceId: Int? = null,
                          val iconUrl: String? = null)
