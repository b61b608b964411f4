/*
 * Mutable login result with user id, status, token, closed time and reason, each defaulting to
 * empty or zero.
 */
package com.velvarel.network.model

class LoginModel {

    var userId: String = ""
    var status: Int = 0
    var token: String = ""
    var closedTime: Long = 0
    var closedReason: String = ""

}
