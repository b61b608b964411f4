/*
 * Pairs a videoCode string with a status int, defaulting to empty and 0.
 */
package com.velvarel.network.model

class VideoCodeVo {
    var videoCode: String = ""
    var status: Int = 0
}
