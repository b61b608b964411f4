/*
 * Looks up colours, drawables and strings through Utils.app, so these only work once App.onCreate
 * has set it, and checks phone numbers. Each extension form carries its own JVM name because it
 * would otherwise compile to the same Java signature as the function it wraps.
 */
package com.callenia.utils.utils

import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.core.content.ContextCompat

fun asResColor(id: Int): Int = ContextCompat.getColor(Utils.app, id)

fun asResDrawable(id: Int): Drawable? = ContextCompat.getDrawable(Utils.app, id)

fun asResString(id: Int): String = Utils.app.getString(id)

@JvmName("asResColorOf")
fun Int.asResColor() = asResColor(this)

@JvmName("asResDrawableOf")
fun Int.asResDrawable() = asResDrawable(this)

@JvmName("asResStringOf")
fun Int.asResString() = asResString(this)

/**
 * Matches exactly eleven digits: a 1, then 3 to 9, then nine more. So 13812345678 matches, while
 * 12812345678 and 1381234567 do not.
 */
fun isMobile(phone: String) = Regex("^1[3-9]\\d{9}$").matches(phone)

@JvmName("isMobileOf")
fun String.isMobile() = isMobile(this)

@get:JvmName("isMobileValue")
val String.isMobile get() = isMobile(this)

val TextView.txt get() = getTxt()
