/*
 * Holds a user's membership tier and expiry. From the current clock it works out whether the
 * membership has expired, whether it grants Pro, and how many days remain. Every time check reads
 * System.currentTimeMillis on access, so results change as time passes while the object stays the
 * same.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.ceil

/**
 * A user's membership: [type] is guest, pro or pro_plus, valid until [expireTime] (ms). Pro Plus
 * counts as Pro.
 */
data class Membership(
    val type: String = TYPE_GUEST,
    val expireTime: Long = 0,
    val maxProFeedsNumber: Int = 0,
    var currentFeedsNumber: Int = 0,
    val onboardGiftDays: Int = 0,
    val isEnableFeeds: Boolean = false
) : Parcelable {

    /**
     * Guests never expire. Any other type expires once expireTime is in the past, so a pro type
     * with expireTime 0 counts as expired.
     */
    val isExpired: Boolean
        get() = type != TYPE_GUEST && expireTime < System.currentTimeMillis()

    val isProPlus: Boolean
        get() = type == TYPE_PRO_PLUS

    /**
     * Pro Plus passes too, but an expired membership of either type does not.
     */
    val isPro: Boolean
        get() = (type == TYPE_PRO || isProPlus) && !isExpired

    val isValidProPlus: Boolean
        get() = isProPlus && !isExpired

    /** Whole days left, counting a started day; 0 once expired. */
    val leftDays: Int
        get() = ceil((expireTime - System.currentTimeMillis()) / DAY).toInt().coerceAtLeast(0)

    /** The type for analytics, marked when it has run out. */
    val typeHasExpired: String
        get() = if (isExpired) type + "_expired" else type

    companion object {
        const val TYPE_GUEST = "guest"
        const val TYPE_PRO = "pro"
        const val TYPE_PRO_PLUS = "pro_plus"
        /**
         * Milliseconds per day as a Double, so the leftDays division keeps fractions before ceil.
         * 1.2 days left gives 2, and a negative remainder gives 0.
         */
        private const val DAY = 24 * 3600 * 1000.0

        @JvmField
        val CREATOR = object : Parcelable.Creator<Membership> {
            // Reads the fields in write order. The last int is the feeds flag, where any nonzero
            // value means true.
            override fun createFromParcel(parcel: Parcel): Membership = Membership(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<Membership?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeLong(expireTime)
        parcel.writeInt(maxProFeedsNumber)
        parcel.writeInt(currentFeedsNumber)
        parcel.writeInt(onboardGiftDays)
        parcel.writeInt(if (isEnableFeeds) 1 else 0)
    }
}
