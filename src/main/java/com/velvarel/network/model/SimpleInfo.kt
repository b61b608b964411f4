/*
 * Mutable summary of a user: string fields default to empty, numeric fields to zero, and only
 * cityName is nullable.
 */
package com.velvarel.network.model

/**
 * sex defaults to 0, outside the 1 and 2 codes its comment lists, so an unset record matches
 * neither code.
 */
class SimpleInfo {
    /**
     * id
     */
    var id: String = ""
        /**
         * 头像
         */
    var url: String = ""
        /**
         * 昵称
         */
    var nickname: String = ""
        /**
         * 定位
         */
    var cityName: String? = ""
        /**
         * 年龄
         */
    var age: Int = 0
        /**
         * 性别 1男2女
         */
    var sex: Int = 0
        /**
         * 星座
         */
    var constellation: String = ""
        /**
         * 是否vip认证
         */
    var isVip: Int = 0
        /**
         * 是否视频认证
         */
    var isVideoCert: Int = 0
        /**
         * 出生日期
         */
    var birthday: Long = 0L

}
