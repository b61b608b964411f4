/*
 * Holds a single userTel string, which starts empty rather than null.
 */
package com.velvarel.network.model

class UserTel {
    var userTel: String = ""
}
