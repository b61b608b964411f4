/*
 * Mutable price configuration holding permission strings, an id, Double fees and Int counts.
 */
package com.velvarel.network.model

/**
 * Every field defaults to an empty string or zero, so an unset fee reads the same as a zero fee.
 */
class PriceConfig {
    /**
     * 	男生发布动态权限
     */
    var malePermission: String = ""

    /**
     * 	女生发布动态权限
     */
    var famalePermission: String = ""

    /**
     * 	用户价格配置id
     */
    var id: Int = 0

    /**
     * 	个人动态发布价格
     */
    var personalActivityPrice: Double = 0.0

    /**
     * 	非会员社交红人费用
     */
    var userSociaPrice: Double = 0.0

    /**
     * 	超越会员社交红人费用
     */
    var memberSociaPrice: Double= 0.0

    /**
     * 	超越会员社交红人次数
     */
    var memberSocialNumber: Int = 0

    /**
     *  用户观看视频费用
     */
    var videoUserSociaPrice: Double = 0.0

    /**
     *  用户观看视频次数
     */
    var userWatchNumber: Int = 0

}
