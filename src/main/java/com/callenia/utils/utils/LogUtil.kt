/*
 * Logs any value's toString() at error level, under the tag baimo unless another tag is given.
 */
package com.callenia.utils.utils

import android.util.Log

@JvmOverloads
fun logE(msg: Any?, tag: String = "baimo") {
    Log.e(tag, msg.toString())
}

@JvmName("logEOf")
fun Any?.logE(tag: String = "baimo") = logE(this, tag)
