/*
 * Wraps an OkHttp response body so that reading it reports download progress. Length and type come
 * from the wrapped body. source() returns a cached buffered source over a ForwardingSource, which
 * counts bytes read and turns the count into a percentage for the listener.
 */
package com.velvarel.network.downfile

import java.io.IOException

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

class JsResponseBody(
        private val responseBody: ResponseBody,
        private val jsDownloadListener: JsDownloadListener
) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    private var lastProgress: Int = 0

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Built once and cached, so every caller reads the same stream and shares one byte count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource!!
    }

    private fun source(upstream: Source): Source {

        return object : ForwardingSource(upstream) {

            var totalBytesRead = 0L

            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {

                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L

                val contentLength = responseBody.contentLength()
                // An unknown length arrives as -1 and is skipped. 300 of 1200 bytes gives 25,
                // reported only when it differs from the last value, so 0 is never reported.
                if (bytesRead != -1L && contentLength > 0) {
                    val progress = (totalBytesRead * 100 / contentLength).toInt()
                    if (progress != lastProgress) {
                        lastProgress = progress
                        jsDownloadListener.onProgress(lastProgress)
                    }
                }

                return bytesRead
            }
        }
    }
}
