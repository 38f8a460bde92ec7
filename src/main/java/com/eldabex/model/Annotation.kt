/*
 * Parcelable holder for a note's text, RAML and media. Its fields are written and read in one
 * fixed order.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

/** What a note says: plain [text], or [raml] rich text, with its photos and videos. */
data class Annotation(
    val text: String? = null,
    val raml: String? = null,
    val images: List<Image>? = null,
    val videos: List<Video>? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The write order must match createFromParcel: text, raml, images, then videos.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(raml)
        parcel.writeTypedList(images)
        parcel.writeTypedList(videos)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Annotation> {
            // The typed lists are rebuilt with Image.CREATOR and Video.CREATOR, in the same order
            // they were written.
            override fun createFromParcel(parcel: Parcel) = Annotation(
                parcel.readString(), parcel.readString(),
                parcel.createTypedArrayList(Image.CREATOR), parcel.createTypedArrayList(Video.CREATOR)
            )

            override fun newArray(size: Int): Array<Annotation?> = arrayOfNulls(size)
        }
    }
}
