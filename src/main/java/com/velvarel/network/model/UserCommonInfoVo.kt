/*
 * Mutable flag and balance holder; permission defaults to "1", the others to zero.
 */
package com.velvarel.network.model

class UserCommonInfoVo {
    var isVideoCert = 0
    var homeTimes = 0
    var permission = "1"
    var money = 0.0
    var isVip = 0
}
