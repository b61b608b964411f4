/*
 * Id and name pair used as list elements in MyInfo.
 */
package com.velvarel.network.model

class TypeModel {
    /**
     * 类型id
     */
    var id: Int = 0

    /**
     * 类型名称
     */
    var name: String = ""
}
