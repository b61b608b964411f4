/*
 * Mutable user record with non-null defaults for most fields; only voiceUrl and cityName are
 * nullable, and voiceUrl starts as an empty string while cityName starts as null.
 */
package com.velvarel.network.model

class UserInfo {
    var sex = 0
    var backgroundType = ""
    var backgroundUrl = ""
    var height = ""
    var constellation = ""
    var url = ""
    var nickNameStatus = 0
    var weight = ""
    var isVip = 0
    var expectedTypeIds = ""
    var isVideoCert = 0
    var id = ""
    var presentation = ""
    var datingCity = ""
    var birthday: Long = 0
    var isLogin = 0
    var datingProgramIds = ""
    var presentationStatus = 0
    var voiceUrl: String? = ""
    var nickname = ""
    var age = 0
    var attentionNum = 0
    var cityName: String? = null
}
