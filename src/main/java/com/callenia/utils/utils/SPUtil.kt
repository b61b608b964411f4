/*
 * Reads and writes one private preferences file named "app", opened lazily through Utils.app, so
 * Utils.app must be set before first use. Each write commits synchronously on the calling thread,
 * and each getter returns a fixed default for an absent key.
 */
package com.callenia.utils.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

object SPUtil {

    val sp: SharedPreferences by lazy {
        Utils.app.getSharedPreferences("app", Context.MODE_PRIVATE)
    }
    fun put(key: String, value: Any) {
        val editor = sp.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is String -> editor.putString(key, value)
            else -> editor.putString(key, Gson().toJson(value))
        }
        editor.commit()

    }

    fun getString(key: String) = sp.getString(key, "") as String
    fun getBoolean(key: String) = sp.getBoolean(key, false)
    fun getInt(key: String) = sp.getInt(key, 0)
    /**
     * Returns -1 for an absent key, so a stored 0 can be told apart from a missing one.
     */
    fun getInt1(key: String) = sp.getInt(key, -1)
    fun getLong(key: String) = sp.getLong(key, 0L)
    fun getFloat(key: String) = sp.getFloat(key, 0f)
    fun clear(key: String) = sp.edit().remove(key).commit()
    fun clear() = sp.edit().clear().commit()
}
