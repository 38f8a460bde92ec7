/*
 * Holds an invitation with an optional user and owner and a list of star lists, and moves it
 * through a Parcel. Writing and Creator.createFromParcel must keep the same field order: each
 * nullable user is preceded by an int flag, 0 for null and 1 for present, and booleans travel as
 * ints. CREATOR is the static field Android reads to rebuild the object.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

data class Invitation(
  val id: Long = 0L,
  val ticket: String = "",
  var user: User? = null,
  val caption: String = "",
  val isOpenProfile: Boolean = false,
  val starCount: Int = 0,
  val starListsInfo: List<ListInfo> = emptyList(),
  val owner: User? = null
) : Parcelable {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(id)
    parcel.writeString(ticket)
    if (user == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      user!!.writeToParcel(parcel, 0)
    }
    parcel.writeString(caption)
    parcel.writeInt(if (isOpenProfile) 1 else 0)
    parcel.writeInt(starCount)
    // Size goes first so reading can rebuild exactly that many entries with List(readInt()); an
    // empty list writes only 0.
    parcel.writeInt(starListsInfo.size)
    for (starListInfo in starListsInfo) {
      starListInfo.writeToParcel(parcel, 0)
    }
    if (owner == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      owner.writeToParcel(parcel, 0)
    }
  }

  override fun describeContents() = 0

  class Creator : Parcelable.Creator<Invitation> {
    override fun createFromParcel(parcel: Parcel): Invitation = with(parcel) {
      Invitation(
        id = readLong(),
        ticket = readString()!!,
        user = if (readInt() == 0) null else User.CREATOR.createFromParcel(this),
        caption = readString()!!,
        isOpenProfile = readInt() != 0,
        starCount = readInt(),
        starListsInfo = List(readInt()) { ListInfo.CREATOR.createFromParcel(this) },
        owner = if (readInt() == 0) null else User.CREATOR.createFromParcel(this)
      )
    }

    override fun newArray(size: Int) = arrayOfNulls<Invitation?>(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Invitation> = Creator()
  }
}
