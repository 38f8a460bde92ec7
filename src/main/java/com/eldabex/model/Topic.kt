/*
 * Holds a topic and its vote options and moves both through a Parcel. The options are not
 * Parcelable themselves. Topic writes their count and then each option, and each option does the
 * same for its participant users, so reading must follow exactly that nesting.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A topic: [type] 2 carries a vote over [options], 3 a choice; [deadline] (ms, 0 for none) ends
 * the voting.
 */
data class Topic(
    val id: Long = 0,
    val type: Int = 0,
    val typeText: String = "",
    val title: String = "",
    val content: String = "",
    val cover: String = "",
    val backgroundColor: String? = null,
    val textColor: String? = null,
    val participantNumber: Int = 0,
    val deadline: Long = 0,
    val isVoted: Boolean = false,
    val options: List<VoteOption> = emptyList()
) : Parcelable {

    /**
     * A deadline of 0 never expires. Otherwise the topic expires once the deadline has passed.
     */
    val isExpired: Boolean
        get() = deadline > 0 && deadline < System.currentTimeMillis()

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(type)
        parcel.writeString(typeText)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(cover)
        parcel.writeString(backgroundColor)
        parcel.writeString(textColor)
        parcel.writeInt(participantNumber)
        parcel.writeLong(deadline)
        parcel.writeInt(if (isVoted) 1 else 0)
        // The count comes first so createFromParcel knows how many options to read.
        parcel.writeInt(options.size)
        options.forEach { it.writeToParcel(parcel) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Topic> {
            override fun createFromParcel(parcel: Parcel) = Topic(
                parcel.readLong(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString(),
                parcel.readInt(), parcel.readLong(), parcel.readInt() != 0,
                List(parcel.readInt()) { VoteOption.readFromParcel(parcel) }
            )

            override fun newArray(size: Int): Array<Topic?> = arrayOfNulls(size)
        }
    }
}

/** One option of a topic's vote, with who chose it. */
data class VoteOption(
    val id: Long = 0,
    val content: String = "",
    val participantNumber: Int = 0,
    val participantUsers: List<User> = emptyList()
) {
    /**
     * Called from Topic.writeToParcel. Each participant user is written with flags 0.
     */
    fun writeToParcel(parcel: Parcel) {
        parcel.writeLong(id)
        parcel.writeString(content)
        parcel.writeInt(participantNumber)
        parcel.writeInt(participantUsers.size)
        participantUsers.forEach { it.writeToParcel(parcel, 0) }
    }

    companion object {
        /**
         * Reads the fields in write order, then as many users as the stored count.
         */
        fun readFromParcel(parcel: Parcel) = VoteOption(
            parcel.readLong(), parcel.readString()!!, parcel.readInt(),
            List(parcel.readInt()) { User.CREATOR.createFromParcel(parcel) }
        )
    }
}
