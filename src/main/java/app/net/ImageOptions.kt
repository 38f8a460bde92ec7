/*
 * Holds image-loading choices for setUrl: circleCrop is fixed by Builder, while roundedCorners
 * stays settable afterwards.
 */
package app.net

class ImageOptions private constructor(builder: Builder) {
    val circleCrop: Boolean
    var roundedCorners = false

    init {
        circleCrop = builder.circleCrop
    }

    class Builder {
        var circleCrop = false

        fun build(): ImageOptions {
            return ImageOptions(this)
        }
    }

}
