package com.velvarel.network.model

/**
 * The default type 0 falls outside the listed 1 to 5 codes.
 */
class ThirdParty {
    //	账号类型  1.微信 2.qq 3.微博 4.飞聊 5.陌陌
    var type: Int = 0
    //账号
    var account = ""
}
