// Stand-in for the Weibo SDK's utilities (the SDK is not served).
package com.sina.weibo.sdk.utils

import java.util.UUID

object Utility {
    @JvmStatic
    fun generateGUID(): String = UUID.randomUUID().toString().replace("-", "")
}
