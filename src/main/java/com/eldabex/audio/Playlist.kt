/*
 * Holds playlist items as an ordered, mutable list that callers read and change in place.
 */
package com.eldabex.audio

/** The items to play, in order. */
class Playlist {
    val items: MutableList<PlaylistItem> = mutableListOf()
}
