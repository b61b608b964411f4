/*
 * Kotlin extensions for checking numeric strings, converting to and from JSON with Gson, masking
 * card and phone numbers, and rounding doubles with BigDecimal. The masking helpers validate first
 * with BaseUtil.checkBankCard or isMobile and return a fixed Chinese error text instead of
 * throwing.
 */
package com.callenia.utils.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.math.BigDecimal

/**
 * @function 判断字符串是否是整数
 */
val String.isInteger: Boolean
    get() {
        try {
            Integer.parseInt(this)
            return true
        } catch (e: Exception) {
            return false
        }
    }

/**
 * @function 字符串转实体
 */
inline fun <reified T> String.asBean(): T {
    // The anonymous TypeToken subclass keeps the full generic type, such as List<Foo>, at runtime,
    // which only works because T is reified in an inline function.
    val type = object : TypeToken<T>() {}.type
    return Gson().fromJson(this, type)
}

/**
 * @function 任意类型转json字符串
 */
fun Any.gson(): String = Gson().toJson(this)

/**
 * @function 判断字符串是否是double
 */
val String.isDouble: Boolean
    get() {
        try {
            java.lang.Double.parseDouble(this)
            return true
        } catch (e: Exception) {
            return false
        }
    }


/**
 * @function 去除字符串最后一位
 */
fun String.removeLast(): String {
    // Requires a non-empty string, since the end index would otherwise be -1 and substring would
    // throw.
    return substring(0, this.length - 1)
}

/**
 * @function 判断String是int 或者 double
 */
val String.isNumber: Boolean
    get() = this.isInteger || this.isDouble

/**
 * @function String为null返回""
 */
fun String?.isNullReturnNotNull(): String {
    return if (this == null || this.isEmpty()) "" else this
}

/**
 * @function 保留银行卡的后4位
 */
fun String.fomatCardEnd4() = if (BaseUtil.checkBankCard(this)) substring(length - 4) else "银行卡不正确"

/**
 * @function 银行卡号只显示前4位和后4位
 */
fun String.hideIdCard(): String {
    return if (BaseUtil.checkBankCard(this)) {
        "${substring(0, 4)} **** **** ${substring(length - 4)}"
    } else "银行卡号有误"
}

/**
 * @function 电话号码中间4位用*代替
 */
fun String.hideMobilePhone(): String {
    // Keeps characters 0 to 2 and 7 to 10 of an 11-character number, replacing the four in between
    // with asterisks.
    return if (this.isMobile) "${substring(0, 3)}****${substring(7, 11)}" else "手机号不正确"
}

/**
 * @function 字符串首字母大写
 */
fun String.upperFirstLetter(): String {
    return if (isEmpty() || !Character.isLowerCase(this[0])) this
    else "${Character.toUpperCase(this[0])}${substring(1)}"
}


/**
 * @function 需要保留的位数digit, 根据四舍五入保留
 */
fun Double.getRoundUp(digit: Int): String {
    // BigDecimal(Double) takes the exact binary value, so 2.675 is really slightly below 2.675 and
    // rounds to 2.67 at two digits.
    return BigDecimal(this).setScale(digit, BigDecimal.ROUND_HALF_UP).toString()
}


/**
 * @function 转换成百分比
 *
 * @param digit 小数点保留的位数
 */

fun Double.getOercentValue(digit: Int = 0): String {
    // Multiplies before rounding, so 0.1234 with digit 1 gives "12.3"; no percent sign is
    // appended.
    return BigDecimal(this)
        .multiply(BigDecimal(100))
        .setScale(
            digit,
            BigDecimal.ROUND_HALF_UP
        ).toString()
}

/**
 * @function 保留两位小数
 */
fun Double.retain2(): Double {
    // Truncates toward zero instead of rounding: 3.149 becomes 314 after toInt and then 3.14, and
    // -3.149 becomes -3.14.
    return (this * 100).toInt() * 1.0 / 100
}

/**
 * Maps 1 through 12 to Chinese numerals; any other value yields an empty string.
 */
fun Int.toStringUp() = when (this) {
    1 -> "一"
    2 -> "二"
    3 -> "三"
    4 -> "四"
    5 -> "五"
    6 -> "六"
    7 -> "七"
    8 -> "八"
    9 -> "九"
    10 -> "十"
    11 -> "十一"
    12 -> "十二"
    else -> ""
}
