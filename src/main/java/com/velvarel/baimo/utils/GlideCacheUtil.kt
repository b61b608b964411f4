package com.velvarel.baimo.utils

import android.content.Context
import com.bumptech.glide.Glide

/**
 * Glide's disk cache may only be cleared off the main thread.
 */
class GlideCacheUtil private constructor() {
    companion object {
        private val instance = GlideCacheUtil()
        @JvmStatic
        fun getInstance() = instance
    }

    fun clearImageDiskCache(context: Context) {
        val app = context.applicationContext
        Thread { Glide.get(app).clearDiskCache() }.start()
    }
}
