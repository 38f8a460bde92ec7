/*
 * Holds one reply to a note and moves it through a Parcel.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

/** A reply to a note. */
data class Reply(
    val id: Long = 0,
    val user: User? = null,
    val content: String = "",
    val createdTime: Long = 0,
    /** The user this reply answers, when it answers another reply. */
    val referrerUser: User? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        // The author is written inline after a 0 or 1 presence flag, while the referrer uses
        // writeParcelable. createFromParcel must mirror both forms in this order.
        parcel.writeInt(if (user == null) 0 else 1)
        user?.writeToParcel(parcel, flags)
        parcel.writeString(content)
        parcel.writeLong(createdTime)
        parcel.writeParcelable(referrerUser, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Reply> {
            override fun createFromParcel(parcel: Parcel) = Reply(
                parcel.readLong(),
                if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readParcelable(User::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<Reply?> = arrayOfNulls(size)
        }
    }
}
