// Stand-in for the Weibo SDK's message types (the SDK is not served).
package com.sina.weibo.sdk.api

import android.graphics.Bitmap

open class BaseMediaObject {
    var identify: String? = null
    var title: String? = null
    var actionUrl: String? = null
    var thumbImage: Bitmap? = null
        private set

    fun setThumbImage(bitmap: Bitmap) {
        thumbImage = bitmap
    }
}

class TextObject : BaseMediaObject() {
    var text: String? = null
}

class WebpageObject : BaseMediaObject()

class WeiboMultiMessage {
    var textObject: TextObject? = null
    var mediaObject: BaseMediaObject? = null
}
