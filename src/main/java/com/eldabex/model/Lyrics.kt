/*
 * Holds a timed transcript as a list of lines, each with a time range and text.
 */
package com.eldabex.model

/** An audio's transcript, a line an [Item] covering [start, end] ms of the playback. */
data class Lyrics(val content: List<Item> = emptyList()) {
    data class Item(val start: Int = 0, val end: Int = 0, val text: String = "")
}
