/*
 * Mutable profile holder: text fields default to empty strings and birthday to 0, while every list
 * field stays null until assigned, so readers must null-check the lists.
 */
package com.velvarel.network.model

class MyInfo {

    //昵称
    var nickname: String = ""

    //出生日期
    var birthday: Long  = 0L

    //预期类型
    var expectedTypes: ArrayList<TypeModel>? = null

    //技能
    var skills: ArrayList<TypeModel>? = null

    //约会节目
    var datingPrograms: ArrayList<TypeModel>? = null

    //约会城市
    var datingCity: String = ""

    //职业类型
    var professionIds: String = ""

    //职业类型
    var professionName: String = ""

    //身高
    var height: String = ""

    //体重
    var weight: String = ""

    //第三方帐号
    var thirdPartyAccounts: ArrayList<UpInfo.ThirdPartyAccounts>? = null

    //证件责任
    var reviews: ArrayList<Reviews>? = null

    /**
     * 个人简介
     */
    var presentation: String = ""

    /**
     * Element type of the reviews list, pairing an Int code with a url.
     */
    class Reviews{
        var type: Int = 0
        var url: String = ""
    }
}
