package com.eldabex.model

import android.os.Parcel
import android.os.Parcelable
import app.net.TimeFormatter
import kotlin.math.roundToInt

data class Article(
    val docId: Long = 0,
    val contentType: String = "",
    val title: String = "",
    val snippet: String? = null,
    val summary: String? = null,
    val author: String = "",
    val images: List<Image>? = null,
    val videos: List<Video>? = null,
    val musics: List<Audio>? = null,
    val webUrl: String? = null,
    val publishDate: Long = 0,
    val docDate: Long = 0,
    val covers: List<Image>? = null,
    val thumbnail: Image? = null,
    val hero: Image? = null,
    val writers: List<User> = emptyList(),
    val contentHtml: String? = null,
    val copyrightType: String? = null,
    val packageName: String? = null,
    val backgroundColor: String? = null
) : Parcelable {

    /**
     * Null when musics is null or empty, as firstOrNull yields null for an empty list.
     */
    val audioUrl: String?
        get() = musics?.firstOrNull()?.url

    // Duration of the first audio track in milliseconds
    val audioDuration: Int
        get() = ((musics?.firstOrNull()?.duration ?: 0f) * 1000f).roundToInt()

    val coverUrl: String?
        get() = covers?.firstOrNull()?.url

    /**
     * Falls back to docDate only when publishDate is exactly 0L.
     */
    val dateString: String
        get() = TimeFormatter.formatRelativeTime(if (publishDate == 0L) docDate else publishDate)

    // Only these documents are available in several languages
    val supportMultiLanguage: Boolean
        get() = docId == -8372394809810809592L || docId == -1132045136893594334L

    val isTranscode: Boolean
        get() = !isLink && !isFetched

    val isLink: Boolean
        get() = copyrightType == COPYRIGHT_LINK

    val isFetched: Boolean
        get() = !isLink && copyrightType != COPYRIGHT_OTHER

    companion object {
        const val COPYRIGHT_PUBLIC   = "public"
        const val COPYRIGHT_PREMIUM  = "pay"
        const val COPYRIGHT_LINK     = "link"
        const val COPYRIGHT_ORIGINAL = "original"
        const val COPYRIGHT_OTHER    = "other"
        @JvmField
        val CREATOR = object : Parcelable.Creator<Article> {
            override fun createFromParcel(parcel: Parcel): Article {
                // Kotlin evaluates arguments left to right, so each read consumes the Parcel in
                // the exact order writeToParcel wrote it. For a list, the first readInt is the
                // presence flag and the second is the element count. The !! reads for contentType,
                // title and author match fields that are declared non-null.
                return Article(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { Image.CREATOR.createFromParcel(parcel) },
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { Video.CREATOR.createFromParcel(parcel) },
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { Audio.CREATOR.createFromParcel(parcel) },
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readLong(),
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { Image.CREATOR.createFromParcel(parcel) },
                    if (parcel.readInt() == 0) null else Image.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Image.CREATOR.createFromParcel(parcel),
                    List(parcel.readInt()) { User.CREATOR.createFromParcel(parcel) },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }
            // Elements start as null and are filled in by the Parcelable framework.
            override fun newArray(size: Int): Array<Article?> {
                return arrayOfNulls(size)
            }
        }
    }
    override fun describeContents(): Int {
        return 0
    }
    /**
     * Any change in order or type here must be mirrored in createFromParcel, or every later field
     * is misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(docId)
        parcel.writeString(contentType)
        parcel.writeString(title)
        parcel.writeString(snippet)
        parcel.writeString(summary)
        parcel.writeString(author)
        // A null list writes a single 0. A list of two images writes 1, 2, then both images, and
        // an empty list writes 1, 0.
        if (images == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(images.size)
            images.forEach { it.writeToParcel(parcel, 0) }
        }
        if (videos == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(videos.size)
            videos.forEach { it.writeToParcel(parcel, 0) }
        }
        if (musics == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(musics.size)
            musics.forEach { it.writeToParcel(parcel, 0) }
        }
        parcel.writeString(webUrl)
        parcel.writeLong(publishDate)
        parcel.writeLong(docDate)
        if (covers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(covers.size)
            covers.forEach { it.writeToParcel(parcel, 0) }
        }
        // A single image has a presence flag but no size.
        if (thumbnail == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            thumbnail.writeToParcel(parcel, 0)
        }
        if (hero == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            hero.writeToParcel(parcel, 0)
        }
        // writers is non-null, so only its size is written, with no presence flag, matching the
        // bare List(parcel.readInt()) on the read side.
        parcel.writeInt(writers.size)
        writers.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeString(contentHtml)
        parcel.writeString(copyrightType)
        parcel.writeString(packageName)
        parcel.writeString(backgroundColor)
    }

}
