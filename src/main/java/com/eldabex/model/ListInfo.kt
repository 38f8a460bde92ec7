/*
 * Describes a subscribable list, moves it through a Parcel, and classifies list ids by their first
 * character. The two companion helpers share one rule: an id starting with 'm' is a magazine, one
 * starting with 'b' is a publication, and any other non-empty id is a source.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

/** A subscribable list (a feed, an account, a magazine); [url] is the feed's address when it has one. */
data class ListInfo(
    val listId: String = "",
    val name: String = "",
    val url: String? = null,
    val icon: String? = null,
    val iconDark: String? = null,
    var isSubscribed: Boolean = false,
    /** "publication", "magazine", "user", "wechat", or a source ([contentType] "rss", "podcast", an app). */
    val type: String? = null,
    val contentType: String? = null,
    val subscriberNumber: Int = 0,
    /** A wordmark drawn in place of the icon and name. */
    val logotypeInfo: Image? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(listId)
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(icon)
        parcel.writeString(iconDark)
        // The subscription flag travels as 1 or 0, and createFromParcel treats any nonzero value
        // as true.
        parcel.writeInt(if (isSubscribed) 1 else 0)
        parcel.writeString(type)
        parcel.writeString(contentType)
        parcel.writeInt(subscriberNumber)
        // The wordmark is written last as a nested Parcelable and may be null.
        parcel.writeParcelable(logotypeInfo, flags)
    }

    /**
     * For isSource, "m12" and "b7" are false and "s3" is true. Null and empty ids are false.
     */
    companion object {
        /** Sources (feeds, accounts, apps) are the lists that are neither magazines ("m…") nor publications ("b…"). */
        fun isSource(listId: String?): Boolean = !listId.isNullOrEmpty() && listId[0] != 'm' && listId[0] != 'b'

        /** The kind of list an id names, for analytics: magazine, publication or source. */
        fun listIdToType(listId: String?): String? = when {
            // A null or empty id has no type, so analytics gets null rather than "source".
            listId.isNullOrEmpty() -> null
            listId[0] == 'm' -> "magazine"
            listId[0] == 'b' -> "publication"
            else -> "source"
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ListInfo> {
            // Arguments follow the write order exactly. listId and name are the only strings
            // expected to be present.
            override fun createFromParcel(parcel: Parcel) = ListInfo(
                parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readInt() != 0, parcel.readString(), parcel.readString(),
                parcel.readInt(), parcel.readParcelable(Image::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<ListInfo?> = arrayOfNulls(size)
        }
    }
}

/** A user's category of subscriptions. */
data class Category(val id: Long = 0, val name: String = "")

/** A titled section of a feed; [label] says how its header is drawn ("text"). */
data class Section(val label: String = "", val title: String = "", val events: List<Event>? = null)
