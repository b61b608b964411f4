/*
 * Generic envelope pairing a code and message with a payload that stays null until it is assigned.
 */
package com.velvarel.network.model

class BaseData<T> {
    var code = 0
    var msg = ""
    var data: T? = null
    var count = ""
}
