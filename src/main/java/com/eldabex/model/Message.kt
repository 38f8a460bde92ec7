/*
 * Describes a change by operation and target kind, with optional ids and a payload for the screens
 * that react to it.
 */
package com.eldabex.model

/**
 * What happened to an item, for the screens that show it: the [operation] on a [target] with its
 * id, the article it belongs to ([docId]), and the item itself when there is one.
 */
data class Message(
    val operation: Operation,
    val target: Target,
    val id: String? = null,
    val docId: Long? = null,
    val data: Any? = null
) {
    enum class Operation { ADDED, REMOVED, UPDATED, ERROR }
    enum class Target { NOTE, MARK, SUBSCRIBE, FOLLOW, LIKE, READ }
}
