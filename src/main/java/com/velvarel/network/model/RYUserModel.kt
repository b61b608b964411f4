/*
 * Serializable user holder with id, picture url and name strings, empty by default.
 */
package com.velvarel.network.model

import java.io.Serializable

class RYUserModel : Serializable {
    /**
     * id
     */
    var uuid: String = ""

    /**
     * 用户头像
     */
    var pictureUrl: String = ""

    /**
     * 用户昵称
     */
    var userName: String = ""
}
