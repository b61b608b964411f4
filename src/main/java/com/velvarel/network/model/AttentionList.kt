/*
 * Mutable user entry in which every property has a default, so it can be created empty and filled
 * in afterwards.
 */
package com.velvarel.network.model

class AttentionList {
    var age = 0
    var attentionId = 0
    var birthday: Long = 0
    var distance = 0.0
    var isLogin = 0
    var isVideoCert = 0 //是否视频认证
    var isVip = 0
    var sex = 0
    var id = ""
    var nickName = ""
    /**
     * This is the only nullable property, so null is allowed here despite the empty-string
     * default.
     */
    var cityName: String? = ""
    var constellation = "" // 星座
    var url = ""
    var isattention = true
    var nickNameStatus = ""
}
