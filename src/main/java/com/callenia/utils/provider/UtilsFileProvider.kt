package com.callenia.utils.provider

import androidx.core.content.FileProvider

/**
 * @Notice
 *  <provider
 *      android:name="com.callenia.utils.provider.UtilsFileProvider"
 *      android:authorities="${applicationId}.utils.provider"
 *      android:exported="false"
 *      android:grantUriPermissions="true">
 *      <meta-data
 *          android:name="android.support.FILE_PROVIDER_PATHS"
 *          android:resource="@xml/utils_file_paths" />
 *  </provider>
 */
class UtilsFileProvider : FileProvider()
