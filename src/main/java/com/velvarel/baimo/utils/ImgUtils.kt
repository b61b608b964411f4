package com.velvarel.baimo.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImgUtils {
    /**
     * 保存图片
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap): Boolean {
        // 首先保存图片
        val appDir =
            File(Environment.getExternalStorageDirectory().absolutePath + File.separator + "baimo")
        // The mkdir result is unchecked; if it fails, opening the stream throws and false is
        // returned.
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // Names are millisecond timestamps, so two saves in the same millisecond target one file.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(appDir, fileName)
        return try {
            // Quality 60 of 100; compress's own result, not the broadcast, decides the return
            // value. use closes the stream even when compress or flush throws.
            val saved = FileOutputStream(file).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos).also { fos.flush() }
            }
            // 最后通知图库更新
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)
                )
            )
            saved
        } catch (e: IOException) {
            // Only IOException is caught; other exceptions from compress or the broadcast reach
            // the caller.
            e.printStackTrace()
            false
        }
    }

}
