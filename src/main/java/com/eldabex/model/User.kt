/*
 * A user's profile as a Parcelable data class, so it can travel in Intents and Bundles.
 * writeToParcel writes the constructor fields in one fixed order and CREATOR reads them back in
 * that same order, so a new field must go at the same position in both. token, hasPermission,
 * membership and organization are declared in the body, so they are not parceled and take no part
 * in equals, hashCode or copy.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

data class User(
    val uid: Long = 0,
    val name: String? = null,
    var avatar: String? = null,
    val desc: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val wechatId: String? = null,
    val identity: String? = null,
    val openType: String? = null,
    val organizations: List<String>? = null,
    val isPublic: Boolean = false,
    val isFollowed: Boolean = false,
    val followerCount: Int = 0,
    val followeeCount: Int = 0,
    val subscribedNumber: Int = 0
) : Parcelable {

    /**
     * True only for a non-null, non-empty avatar. avatar is the one mutable constructor field, so
     * this value can change after construction.
     */
    val hasAvatar: Boolean
        get() = !avatar.isNullOrEmpty()

    // What the web pages' user info adds to a copy of the user (WebViewBridge.getUserInfoSync).
    var token: String? = null
    var hasPermission: Boolean = false
    var membership: Membership? = null
    var organization: String? = null

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            // Reads the fields in the order writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel): User = User(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(uid)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeString(desc)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(wechatId)
        parcel.writeString(identity)
        parcel.writeString(openType)
        // writeStringList writes a null list as a -1 length, and createStringArrayList reads that
        // back as null, so a null organizations survives the round trip.
        parcel.writeStringList(organizations)
        // Booleans travel as ints 1 or 0, because the reader treats any non-zero int as true.
        parcel.writeInt(if (isPublic) 1 else 0)
        parcel.writeInt(if (isFollowed) 1 else 0)
        parcel.writeInt(followerCount)
        parcel.writeInt(followeeCount)
        parcel.writeInt(subscribedNumber)
    }
}
