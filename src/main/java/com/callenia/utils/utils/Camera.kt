/*
 * Starts camera capture or gallery picking from the given activity; results come back to that
 * activity's onActivityResult with the caller's request code.
 */
package com.callenia.utils.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

class Camera(private val activity: Activity) {

    // 调用相机
    fun openCamera(requestCode: Int) {
        // Each capture writes to this same cache file, so a new photo overwrites the last and the
        // image is found at this fixed path.
        val file = File(Utils.app.externalCacheDir, "output_image.jpg")
        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grants the camera app write access to the content uri.
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(Utils.app, "${Utils.app.packageName}.utils.provider", file))
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        }

        activity.startActivityForResult(intent, requestCode)
    }

    fun gotoPhoto(requestCode: Int) {
        Log.d("jdoe", "*****************打开图库********************")

        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        activity.startActivityForResult(Intent.createChooser(pickIntent, "请选择图片"), requestCode)
    }
}
