/*
 * Throwable carrying a numeric code and message, plus a close time and close reason, all mutable
 * with defaults.
 */
package com.velvarel.network.model

class BaseError: Throwable(){
    var code: Int = 0
    var msg: String = ""
    var closedTime:Long = 0
    var closeReason:String = ""
}
