/*
 * Mutable record of addTime, realMoney and id, each defaulting to zero or empty.
 */
package com.velvarel.network.model

class UserTransferVo {
    var addTime: Long = 0
    var realMoney = 0.0
    var id = ""
}
