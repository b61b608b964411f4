/*
 * Callbacks for download start, percentage progress, failure message and finished file.
 */
package com.velvarel.network.downfile

import java.io.File

interface JsDownloadListener {
    fun onStartDownload()

    fun onProgress(progress: Int)

    fun onFail(errorInfo: String)

    fun onFinishDownload(file: File)
}
