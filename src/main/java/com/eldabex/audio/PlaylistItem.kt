/*
 * Describes one article's audio in a form that can travel in a Bundle. fromEvent builds it from an
 * Event's article. writeToParcel and CREATOR move it through a Parcel field by field, in one fixed
 * order. position is the only mutable field, and it is the start point AudioService seeks to.
 */
package com.eldabex.audio

import android.os.Parcel
import android.os.Parcelable
import com.eldabex.model.Event

/** One article's audio as the player takes it: where it is, what it is called and where to start (ms). */
class PlaylistItem(
    val docId: Long,
    val url: String,
    val title: String,
    val cover: String?,
    val duration: Int,
    @JvmField var position: Int = 0
) : Parcelable {

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the reads in createFromParcel: a Long, three Strings, then
        // two Ints.
        parcel.writeLong(docId)
        parcel.writeString(url)
        parcel.writeString(title)
        // cover may be null; writeString accepts null.
        parcel.writeString(cover)
        parcel.writeInt(duration)
        parcel.writeInt(position)
    }

    companion object {
        /** The audio of the event's article, or null when it has none. */
        fun fromEvent(event: Event?): PlaylistItem? {
            val article = event?.article ?: return null
            // An article with a null or empty audioUrl gives no item.
            val url = article.audioUrl?.takeIf { it.isNotEmpty() } ?: return null
            // position is left at 0, so the item starts from the beginning.
            return PlaylistItem(article.docId, url, article.title, article.coverUrl, article.audioDuration)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<PlaylistItem> {
            // url and title were written non-null, so the !! holds for parcels written by
            // writeToParcel; cover is read back as nullable.
            override fun createFromParcel(parcel: Parcel) = PlaylistItem(
                parcel.readLong(), parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readInt(), parcel.readInt()
            )

            override fun newArray(size: Int): Array<PlaylistItem?> = arrayOfNulls(size)
        }
    }
}
