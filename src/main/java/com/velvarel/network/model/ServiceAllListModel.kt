package com.velvarel.network.model

/**
 * content and cityName are nullable, and cityName also defaults to "". Check for both null and "".
 */
class ServiceAllListModel {

    /**
     * 	活动id
     */
    var id: Int = 0

    /**
     *  用户id
     */
    var uuid: String = ""

    /**
     * 图片资源路径
     */
    var url: String = ""

    /**
     * 内容
     */
    var content: String? = null


    /**
     *  昵称
     */
    var nickname: String = ""

    /**
     *  定位
     */
    var cityName: String? = ""

    /**
     *  年龄
     */
    var age: Int = 0

    /**
     *  距离
     */
    var distance: Double = 0.0

    /**
     *  性别 1男2女
     */
    var sex: Int    = 0

    /**
     *  浏览量
     */
    var count: String = ""

    /**
     *  约会地点名称
     */
    var datingCity: String = ""

    /**
     *否登录真人认证
     */
    var isLogin: Int = 0

    /**
     * 是否vip认证
     */
    var isVip: Int = 0

    /**
     *当前用户是否点赞了这个动态
     */
    var isLike: Int = 0

    /**
     * 是否视频认证
     */
    var isVideoCert: Int = 0

    /**
     * 时间
     */
    var addTime: Long = 0L

    /**
     * Nullable and null by default, unlike url, which defaults to "".
     */
    var picture: String? = null

    /**
     *信息时间
     */
    var auditAddTime: Long = 0L

    /**
     * 1已审核 2等待审核 3未通过
     */
    var status: Int = 0

    /**
     * 会员到期时间
     */
    var vipLastTime: Long = 0L
}
