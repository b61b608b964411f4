package com.velvarel.network.model

/**
 * The permission default 0 matches neither 1 (members) nor 2 (everyone).
 */
class UpDynamicModel {
    /**
     *  活动id
     */
    var id: Int = 0

    /**
     *  男生发布动态权限  1会员 2所有人
     */
    var malePermission: Int = 0

    /**
     *  女生发布动态权限  1会员 2所有人
     */
    var famalePermission: Int = 0

    /**
     *  个人动态发布价格
     */
    var personalActivityPrice: Double = 0.0

    /**
     *  非会员用户社交红人结算收益
     */
    var userSociaPrice: Double = 0.0

    /**
     *  超越会员社交红人结算收益
     */
    var memberSociaPrice: Double = 0.0

    /**
     *  超越会员社交红人结算次数
     */
    var memberSocialNumber: Int = 0

    /**
     *  用户观看视频次数
     */
    var userWatchNumber: Int = 0

    /**
     *  收费视频每次被观看扣费/次
     */
    var videoUserSociaPrice: Double = 0.0
}
