/*
 * Wraps an InputStream as an OkHttp request body whose bytes are copied into the request while it
 * is written. No content length is given, so OkHttp sends the body without one.
 */
package com.eldabex.api

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.InputStream

/** An upload body read from a stream, such as a content resolver's, as it is sent; it can be sent once. */
class ApiStreamRequestBody(private val stream: InputStream, private val mimeType: String) : RequestBody() {
    /**
     * A mimeType that cannot be parsed yields null, and the body then goes out without a content
     * type.
     */
    override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        // use closes the source, and the stream with it, after the copy, even when the write
        // fails.
        stream.source().use { sink.writeAll(it) }
    }
}
