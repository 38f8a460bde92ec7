// Stand-in for the esafirm image picker's picked image (see features/ImagePicker.kt).
package com.esafirm.imagepicker.model

/**
 * Not Parcelable here, unlike the library's Image.
 */
data class Image(val id: Long, val name: String, val path: String)
