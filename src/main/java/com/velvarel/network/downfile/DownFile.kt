/*
 * Downloads a file over HTTP with Retrofit and RxJava and writes it to disk, resuming from a given
 * byte offset. downFile takes the target file name from the URL's last path segment and builds a
 * Range header. It calls DataInterface through the client from create(), and in the map step hands
 * the streamed body to writeFile. writeFile copies the body into a RandomAccessFile at that
 * offset, passing each byte position to save and percentages to the listener. The subscriber then
 * reports completion or failure, and the subscription goes into the caller's CompositeDisposable
 * so the caller can dispose it.
 */
package com.velvarel.network.downfile

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object DownFile {
    var baseUrl = "http://dldir1.qq.com/"

    /**
     * Starts a ranged download; range is the byte offset to resume from and save receives each new
     * offset written.
     */
    fun downFile(
        url: String,
        range: Long,
        filePath: String,
        disposable: CompositeDisposable,
        jsDownloadListenerImpl: JsDownloadListener,
        save: (Long) -> Unit
    ) {
        // The leading slash is kept, so a url ending in /app.apk with filePath /sdcard/dl gives
        // /sdcard/dl/app.apk.
        val path = url.substring(url.lastIndexOf("/"))
        val destFileSingle = File(filePath + path)
        // The range end comes from the existing file's length: range 1000 with a 5000-byte file
        // sends bytes=1000-5000, while a missing file sends the open-ended bytes=1000-.
        val residue = if (destFileSingle.exists()) {
            "-" + destFileSingle.length()
        } else {
            "-"
        }
        //开始下载
        jsDownloadListenerImpl.onStartDownload()
        // Uses the plain client from create(), so progress comes from writeFile rather than
        // JsDownloadInterceptor.
        disposable.add(
            create().create(DataInterface::class.java)
                .download("bytes=" + range + residue, url)
                .map(object : Function<ResponseBody, File?> {
                    @Throws(Exception::class)
                    override fun apply(
                        responseBody: ResponseBody
                    ): File? {
                        return writeFile(
                            responseBody,
                            range,
                            filePath + path,
                            jsDownloadListenerImpl,
                            save
                        )
                    }
                })
                .subscribe({ file ->
                    jsDownloadListenerImpl.onFinishDownload(file!!)
                }) { throwable ->
                    jsDownloadListenerImpl.onFail(throwable.message ?: throwable.toString())

                }
        )
    }

    /**
     * Builds a Retrofit client whose interceptor wraps each response body in JsResponseBody, so
     * reading the body reports progress; it retries on connection failure and waits up to 60
     * seconds to connect.
     */
    private fun create(url: String, jsDownloadListenerImpl: JsDownloadListener): Retrofit {
        val jsDownloadInterceptor = JsDownloadInterceptor(jsDownloadListenerImpl)

        val okHttpBuilder = OkHttpClient().newBuilder()
        okHttpBuilder.retryOnConnectionFailure(true)
        okHttpBuilder.connectTimeout(60, TimeUnit.SECONDS)

        okHttpBuilder.addInterceptor(jsDownloadInterceptor)

        return Retrofit.Builder()
            .baseUrl(url)
            .client(okHttpBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }


    /**
     * Builds a Retrofit client on baseUrl with a 60-second connect timeout and Gson and RxJava2
     * adapters, without progress interception.
     */
    private fun create(): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(baseUrl)
            .build()
    }

    /**
     * Copies the response body into fileName starting at byte fileStartIndex. It returns the file,
     * or calls onFail and returns null if any exception occurs.
     */
    internal fun writeFile(
        responseBody: ResponseBody,
        fileStartIndex: Long,
        fileName: String,
        jsDownloadListenerImpl: JsDownloadListener,
        save: (Long) -> Unit
    ): File? {
        var inputStream: InputStream? = null

        var output: RandomAccessFile? = null
        try {
            val buf = ByteArray(2048)
            var len = 0
            // This is the length of this response only, so it equals the whole file only when the
            // download starts at 0.
            val fileAllSize = responseBody.contentLength()
            var filePosition = fileStartIndex
            inputStream = responseBody.byteStream()

            // Everything up to and including the last slash is the directory, created if missing
            // so the RandomAccessFile can be opened.
            val path = fileName.substring(0, fileName.lastIndexOf("/") + 1)
            val dirFile = File(path)
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }

            val destFileSingle = File(fileName)
            // Mode rwd writes each content update synchronously to the storage device.
            output = RandomAccessFile(destFileSingle, "rwd")
            // A fresh download pre-sizes the file to the body length; a resumed one keeps the
            // existing length, which is the divisor for progress.
            if (fileStartIndex == 0L) {
                output.setLength(fileAllSize);
            }
            var lastProgress = 0
            output.seek(fileStartIndex); //seek 到续传的起始位置
            while (inputStream.read(buf).also { len = it } != -1) {
                output.write(buf, 0, len)
                filePosition += len
                // Passes the new end offset after every chunk, so the caller can record where a
                // later call should resume.
                save(filePosition)
                // output.length() is at least filePosition after the write, so it is never zero here.
                // For example, 512000 of 1024000 gives 50.
                val progress = (filePosition * 100 / output.length()).toInt()
                // Notifies only when the percentage is positive and differs from the previous
                // chunk's, so repeated equal values are skipped.
                if (progress > 0 && progress != lastProgress) {
                    jsDownloadListenerImpl.onProgress(progress)
                }
                lastProgress = progress
            }
            return destFileSingle
        } catch (e: Exception) {
            jsDownloadListenerImpl.onFail(e.message ?: e.toString())
            e.printStackTrace()
            return null
        } finally {
            // Output is closed before input; an exception from either close is printed and not
            // rethrown.
            try {
                output?.close()
                inputStream?.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Deletes any existing file at filePath, then copies the stream into it in 12-byte chunks.
     * FileNotFoundException and IOException become fixed onFail messages and a null result.
     */
    private fun writeFile(
        inputStream: InputStream,
        filePath: String,
        jsDownloadListenerImpl: JsDownloadListener
    ): File? {
        val destFile = File(filePath)
        if (destFile.exists()) {
            destFile.delete()
        }

        try {
            val fos = FileOutputStream(destFile)
            val buf = ByteArray(12)
            var len = inputStream.read(buf)
            while (len != -1) {
                fos.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            inputStream.close()
            fos.close()
            return destFile

        } catch (e: FileNotFoundException) {
            jsDownloadListenerImpl.onFail("FileNotFoundException")
        } catch (e: IOException) {
            jsDownloadListenerImpl.onFail("IOException")
        }

        return null

    }
}
