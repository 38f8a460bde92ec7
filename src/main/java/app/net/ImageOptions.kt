package app.net

/**
 * circleCrop is fixed when the object is built, while roundedCorners may still be changed
 * afterwards.
 */
class ImageOptions private constructor(b: Builder) {
    val circleCrop: Boolean
    var roundedCorners = false

    init {
        circleCrop = b.circleCrop
    }

    class Builder {
        var circleCrop = false

        fun build(): ImageOptions {
            return ImageOptions(this)
        }
    }

}
