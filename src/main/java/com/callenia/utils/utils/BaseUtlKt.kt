package com.callenia.utils.utils

import android.content.Intent
import java.io.Serializable

inline fun Boolean.ifTrue(onNext: () -> Unit) {
    if (this) onNext()
}

fun Intent.put(key: String, value: Any) {
    // The first matching branch wins, so String is stored as a String, not as Serializable. Values
    // of unlisted types are silently not stored.
    when(value) {
        is String -> putExtra(key, value)
        is Int -> putExtra(key, value)
        is Float -> putExtra(key, value)
        is Double -> putExtra(key, value)
        is Serializable -> putExtra(key, value)
        is Long -> putExtra(key, value)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Intent.toValue(key: String, defaultValue: T): T {
    // The runtime type of defaultValue picks the getter. Long and Boolean are Serializable, so that
    // branch takes them too; a missing key gives defaultValue.
    return when(defaultValue) {
        is String -> getStringExtra(key) ?: defaultValue
        is Float -> getFloatExtra(key, defaultValue)
        is Double -> getDoubleExtra(key, defaultValue)
        is Int -> getIntExtra(key, defaultValue)
        is Char -> getCharExtra(key, defaultValue)
        is Serializable -> getSerializableExtra(key) ?: defaultValue
        is Long -> getLongExtra(key, defaultValue)
        is Boolean -> getBooleanExtra(key, defaultValue)
        else -> defaultValue
    } as T
}
