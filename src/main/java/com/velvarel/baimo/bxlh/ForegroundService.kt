package com.velvarel.baimo.bxlh

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.velvarel.baimo.R

/**
 * Keeps the process in the foreground on devices below Android O, where FlashScreenActivity starts it.
 */
class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        startForeground(1, Notification.Builder(this)
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(getString(R.string.app_name))
                .build())
        return START_STICKY
    }
}
