/*
 * Defines parcelable media values: images with size-based thumbnail and width helpers, videos with
 * an optional cover image, and audio tracks. Each type writes its fields to a Parcel and reads
 * them back in the same order through its CREATOR.
 */
package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An image address with its pixel size. In computeThumbnail, a 1200-wide CDN image with maxWidth
 * 600 gets "?imageView2/2/w/600" appended. A 400-wide image, another host, or a URL that already
 * has the parameter is returned unchanged. computeWidth uses integer math, so 800×600 at height
 * 300 gives 400, and height must not be 0.
 */
data class Image(val url: String = "", val width: Int = 0, val height: Int = 0) : Parcelable {
    /** The address of a copy at most [maxWidth] px wide: the image CDN scales on request, other hosts are left as they are. */
    fun computeThumbnail(maxWidth: Int): String =
        if (width > maxWidth && url.startsWith("http://img.cdn.example") && !url.contains("?imageView2")) "$url?imageView2/2/w/$maxWidth" else url

    /** The width that keeps this image's proportions at height [targetHeight]. */
    fun computeWidth(targetHeight: Int): Int = width * targetHeight / height

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel) = Image(parcel.readString()!!, parcel.readInt(), parcel.readInt())
            override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
        }
    }
}

/**
 * A video address with its size and an optional cover image. The cover is written last as a nested
 * Parcelable.
 */
data class Video(val url: String = "", val width: Int = 0, val height: Int = 0, val cover: Image? = null) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeParcelable(cover, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel) = Video(parcel.readString()!!, parcel.readInt(), parcel.readInt(),
                parcel.readParcelable(Image::class.java.classLoader))
            override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
        }
    }
}

/** An audio track; [duration] in seconds. */
data class Audio(val url: String = "", val duration: Float = 0f) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeFloat(duration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Audio> {
            // The duration is read with readFloat, matching writeFloat.
            override fun createFromParcel(parcel: Parcel) = Audio(parcel.readString()!!, parcel.readFloat())
            override fun newArray(size: Int): Array<Audio?> = arrayOfNulls(size)
        }
    }
}
