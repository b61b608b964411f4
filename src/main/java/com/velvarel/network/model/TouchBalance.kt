package com.velvarel.network.model

/**
 * balanceModey is a Double even though its listed modes are 0 and 1.
 */
class TouchBalance {
    // 	添加时间
    var addTime: Long = 0L
    //余额模式 0.返现模式 1.非返现
    var balanceModey: Double = 0.0
    //	记录id
    var id: Int = 0
    //	提现金额
    var money: Double = 0.0
    //	1微信 2银行卡(如果这个类型是2对应银行卡的id 详见bankLlogList)
    var type: Int = 0
    //	提现用户
    var userId: String = ""

    //升级时间
    var updateTime: Long = 0L

    //驳回原因
    var detail = ""

    //	实付金额
    var realMoney: Double = 0.0
}
