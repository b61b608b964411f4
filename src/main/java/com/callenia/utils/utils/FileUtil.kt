/*
 * Converts uris to file system paths and reads asset files into strings. getRealFilePathFromUri
 * returns null for a null uri or an unknown scheme, and for content uris whose provider has no
 * DATA column or no row; assetsToString throws IOException if the asset cannot be opened.
 */
package com.callenia.utils.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

object FileUtil {
    fun getRealFilePathFromUri(context: Context,  uri: Uri?) = if (uri == null) {
        null
    } else {
        var data: String? = null
        val scheme = uri.scheme
        if(scheme == null) {
            data = uri.path
        } else if (scheme.equals(ContentResolver.SCHEME_FILE, true)) {
            data = uri.path
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT, true)) {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            cursor?.let {
                cursor.run {
                    if(moveToFirst()) {
                        // getColumnIndex returns -1 when the provider lacks DATA, so data stays
                        // null.
                        getColumnIndex(MediaStore.MediaColumns.DATA).takeIf { it > -1 }?.apply {
                            data = getString(this)
                        }
                    }
                    close()
                }
            }
        }
        data
    }

    /**
     * 从assets读取文件
     * 读取为字符串
     * @param fileName 文件名
     */
    fun assetsToString(fileName: String): String {

        val res = Utils.app.resources
        val inputStream = res.assets.open(fileName)

        val bufferedInputStream = BufferedInputStream(inputStream)

        //缓冲数据
        val byteArray = ByteArray(1024 * 1024)
        var readCount = 0

        val contentBuffer = ByteArrayOutputStream()

        bufferedInputStream.use {
            // read returns -1 at end of stream, which ends the loop; a read of 0 bytes is skipped
            // and the loop reads again.
            while (readCount != -1) {
                readCount = bufferedInputStream.read(byteArray, 0, byteArray.size)
                if (readCount > 0) {
                    // Chunks are kept as bytes and decoded once, so no character is split.
                    contentBuffer.write(byteArray, 0, readCount)
                }
            }
        }

        // Decodes as UTF-8 whatever the asset's actual encoding.
        return contentBuffer.toString(Charsets.UTF_8.name())

    }
}
