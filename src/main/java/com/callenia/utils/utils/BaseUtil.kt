/*
 * Holds pure helpers: a Luhn check for bank card numbers, a star sign lookup by month and day, and
 * a Chinese zodiac animal lookup by year.
 */
package com.callenia.utils.utils

import kotlin.text.Regex

object BaseUtil {

    /**
     * 银行卡号判断
     */
    fun checkBankCard(bankCard: String): Boolean {
        // Only 15 to 19 characters are accepted; the last one is the check digit.
        if (bankCard.length < 15 || bankCard.length > 19) return false
        val bankCardCheckCode = getBankCardCheckCode(bankCard.substring(0, bankCard.length - 1))
        return bankCardCheckCode != 'N' && bankCard[bankCard.length - 1] == bankCardCheckCode

    }

    /**
     * 取银行卡校验码
     */
    private fun getBankCardCheckCode(nonCheckCodeBankCard: String?): Char {
        if (nonCheckCodeBankCard == null
                || nonCheckCodeBankCard.trim { it <= ' ' }.isEmpty()
                || !nonCheckCodeBankCard.matches(Regex("\\d+"))) {
            //如果传的不是数据返回N
            return 'N'
        }
        val digits = nonCheckCodeBankCard.trim { it <= ' ' }.toCharArray()
        var luhmSum = 0
        var i = digits.size - 1
        var j = 0
        // Walks right to left; j starts at the digit next to the check digit, so every other digit
        // from there is doubled and its two decimal digits summed, e.g. 8 → 16 → 1+6 = 7.
        while (i >= 0) {
            var k = digits[i] - '0'
            if (j % 2 == 0) {
                k *= 2
                k = k / 10 + k % 10
            }
            luhmSum += k
            i--
            j++
        }
        // The check digit brings the total to a multiple of 10: a sum of 67 gives 10-7 = 3, so
        // '3'; a sum of 70 gives '0'.
        return (if (luhmSum % 10 == 0) '0' else (10 - luhmSum % 10 + '0'.toInt()).toChar())
    }


    /**
     * 判断日期所属星座
     */
    fun getAstro(month: Int, day: Int): String {
        val startDays = intArrayOf(20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22)

        val starsArr = arrayOf("魔羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座")

        return if (month > 0 && day> 0 && month <= 12 && day <= 31) {
            // startDays[m-1] is the first day of the next sign in month m. December from day 22 gives
            // index 12, and %12 wraps it to 0.
            val sign = if (day < startDays[month - 1]) month - 1 else month
            starsArr[sign % 12]
        } else {
            "猴年马月座"
        }
    }

    /**
     * Chinese zodiac animal of the given year
     */
    fun getAnimalYearName(year: Int): String {
        val animalYearName = arrayOf("猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊")
        // year % 12 == 0 maps to 猴; a negative year gives a negative index and throws
        // ArrayIndexOutOfBoundsException.
        return animalYearName[year % 12]
    }
}
