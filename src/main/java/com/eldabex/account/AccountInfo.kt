/*
 * Value behind AccountManager's state. Every check is derived from whether a field is empty rather
 * than from a stored flag, so an empty token counts as logged out just like a null one. As a
 * Parcelable, its read and write orders must match.
 */
package com.eldabex.account

import android.os.Parcel
import android.os.Parcelable
import com.eldabex.model.Membership
import com.eldabex.model.User

/** The signed-in account as stored in prefs "account" (Gson JSON): its token, user and membership. */
data class AccountInfo(
    val token: String? = null,
    val user: User? = null,
    val membership: Membership? = null
) : Parcelable {

    /** Logged in: holds a token. */
    @get:JvmName("isLoginState")
    val isLogin: Boolean
        get() = !token.isNullOrEmpty()

    /** A phone number is bound to the account. */
    @get:JvmName("isBindingPhoneState")
    val isBindingPhone: Boolean
        get() = !user?.phone.isNullOrEmpty()

    /** A WeChat account is bound to the account. */
    @get:JvmName("isBindingWechatState")
    val isBindingWechat: Boolean
        get() = !user?.wechatId.isNullOrEmpty()

    /**
     * Without the JvmName renames above, each property getter would compile to the same JVM
     * signature as these functions.
     */
    fun isLogin(): Boolean = isLogin
    fun isBindingPhone(): Boolean = isBindingPhone
    fun isBindingWechat(): Boolean = isBindingWechat
    /** An Apple ID is bound: the only way an account gets an email here. */
    fun isBindingAppleID(): Boolean = !user?.email.isNullOrEmpty()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AccountInfo> {
            // Reads in exactly the order writeToParcel writes: the token, then a flag before the
            // user and another before the membership. For example, a null user with a membership
            // gives token, 0, 1, then the membership's fields.
            override fun createFromParcel(parcel: Parcel): AccountInfo = AccountInfo(
                parcel.readString(),
                if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Membership.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<AccountInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        // A presence flag (0 = null) goes before each optional part.
        parcel.writeInt(if (user == null) 0 else 1)
        user?.writeToParcel(parcel, flags)
        parcel.writeInt(if (membership == null) 0 else 1)
        membership?.writeToParcel(parcel, flags)
    }
}
