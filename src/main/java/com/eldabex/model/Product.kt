/*
 * Describes a membership product for sale, optionally tied to a publication given by id, name and
 * icon.
 */
package com.eldabex.model

/** A membership product for sale; [price] in cents. */
data class Product(
    val id: Long = 0,
    val displayName: String = "",
    val price: Int = 0,
    val actionTip: String? = null,
    val publication: Publication? = null
) {
    data class Publication(val id: Long = 0, val name: String = "", val icon: String? = null)
}
