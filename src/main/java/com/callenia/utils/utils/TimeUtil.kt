/*
 * Formats the current moment or a given Date with SimpleDateFormat, building a new formatter on
 * every call, in the device's default time zone and locale. Each no-argument getter reads a fresh
 * Date, so separate calls to getYear, getMonth and getDay can straddle midnight and mix two days.
 * The numeric getters parse a zero-padded field with toInt, so "09" gives 9.
 */
package com.callenia.utils.utils

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {
    /**
     * The current time, read anew on each use.
     */
    val date get() = Date()
    @SuppressLint("SimpleDateFormat")
    fun getDate(format: String = "yyyy-MM-dd HH:mm:ss"): String {
        return SimpleDateFormat(format).format(date)
    }
    @SuppressLint("SimpleDateFormat")
    fun getYear() = SimpleDateFormat("yyyy").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getYear(date: Date) = SimpleDateFormat("yyyy").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getMonth() = SimpleDateFormat("MM").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getMonth(date: Date) = SimpleDateFormat("MM").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getDay() = SimpleDateFormat("dd").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getDay(date: Date) = SimpleDateFormat("dd").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getHour() = SimpleDateFormat("HH").format(date).toInt()
    /**
     * Lowercase mm is minutes, while uppercase MM in getMonth is the month.
     */
    @SuppressLint("SimpleDateFormat")
    fun getMinute() = SimpleDateFormat("mm").format(date).toInt()
    @SuppressLint("SimpleDateFormat")
    fun getSecond() = SimpleDateFormat("ss").format(date).toInt()
    /**
     * 按格式输出日期
     */
    @SuppressLint("SimpleDateFormat")
    fun dateToString(format: String = "yyyy年MM月dd日 HH:mm:ss"): String = SimpleDateFormat(format).format(date)

    /**
     * 按格式输出日期
     */
    @SuppressLint("SimpleDateFormat")
    fun dateToString1(format: String = "yyyy年MM月dd日"): String = SimpleDateFormat(format).format(date)
}
