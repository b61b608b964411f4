package com.callenia.utils.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object AppUtil {
    // Android 7.0 and above need a content uri from FileProvider instead of a file:// uri
    fun installApp(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri: Uri
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file)
        } else {
            // Must match the provider's android:authorities, or getUriForFile throws
            // IllegalArgumentException.
            val authority = "${Utils.app.packageName}.utils.provider"
            uri = FileProvider.getUriForFile(Utils.app, authority, file)
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        Utils.app.grantUriPermission(Utils.app.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // Needed because the context is the Application, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Utils.app.startActivity(intent)
    }
}
