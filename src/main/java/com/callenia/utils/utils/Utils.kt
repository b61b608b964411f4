/*
 * Holds the Application that the other helpers use as their context; reading app before it is
 * assigned throws. isAppForeground asks ActivityManager for running processes.
 */
package com.callenia.utils.utils

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context

object Utils {
    /**
     * 判断应用程序是否在前台运行
     */
    internal val isAppForeground: Boolean
        get() {
            val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as not in the foreground.
            val runningAppProcess = am.runningAppProcesses ?: return false
            runningAppProcess.forEach {
                if (it.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    // Decides on the first foreground process found, true only if it belongs to
                    // this package.
                    return it.processName == app.packageName
            }
            return false
        }

    lateinit var app: Application
}
