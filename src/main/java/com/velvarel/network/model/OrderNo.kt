/*
 * Single-field holder for an order number, defaulting to an empty string.
 */
package com.velvarel.network.model

class OrderNo {
    /**
     * 订单号
     */
    var orderNo: String = ""
}
