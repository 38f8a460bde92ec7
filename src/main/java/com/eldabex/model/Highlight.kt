/*
 * Holds a marked range of one RAML element and can build a mark that covers a whole element. The
 * parsed element is cached lazily, and the fields pass through a Parcel in declaration order.
 */
package com.eldabex.model

import com.eldabex.api.ApiResult
import android.os.Parcel
import android.os.Parcelable
import com.eldabex.raml.model.HElement

/**
 * A marked range [start, end) of the element [id]; [content] is the marked element as RAML JSON.
 */
data class Highlight(
    val id: String = "",
    val start: Int = 0,
    val end: Int = 0,
    val content: String? = null
) : Parcelable {

    /** The marked element, parsed from [content] on first use. */
    val element: HElement? by lazy { parseContentToElement() }

    /**
     * Parses again on every call, while element keeps the first result. Null content gives null.
     */
    fun parseContentToElement(): HElement? = content?.let { HElement.parse(it) }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(start)
        parcel.writeInt(end)
        parcel.writeString(content)
    }

    /**
     * In fromElement, the range ends at the element's text length, so 12 characters give [0, 12).
     * An element with no text gives [0, 0).
     */
    companion object {
        /** A mark over the whole of [element], carrying it as its content. */
        fun fromElement(element: HElement): Highlight? =
            Highlight(element.id, 0, element.text?.text?.length ?: 0, ApiResult.jsonParser.adapter(HElement::class.java).toJson(element))

        @JvmField
        val CREATOR = object : Parcelable.Creator<Highlight> {
            // Reads id, start, end and content in the order writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel) =
                Highlight(parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readString())

            override fun newArray(size: Int): Array<Highlight?> = arrayOfNulls(size)
        }
    }
}
