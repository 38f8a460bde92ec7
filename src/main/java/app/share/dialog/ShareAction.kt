/*
 * A share option with a title, an icon resource, an intent and a type that decides where the share
 * sheet lists it. It is Parcelable so that arrays of it can travel in fragment arguments.
 */
package app.share.dialog

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

data class ShareAction(
    val title: String,
    val icon: Int,
    val intent: Intent,
    val type: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeInt(icon)
        parcel.writeParcelable(intent, flags)
        parcel.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<ShareAction> {
        override fun createFromParcel(parcel: Parcel): ShareAction {
            // Fields are read back in the order writeToParcel wrote them, and a missing title or
            // intent throws.
            return ShareAction(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readParcelable<Intent>(
                    ShareAction::class.java.classLoader
                )!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ShareAction?> {
            return arrayOfNulls(size)
        }
    }
}
