/*
 * Single-field holder whose payOrder string stays empty until assigned.
 */
package com.velvarel.network.model

class PayOrder {
    /**
     * 微信签名
     */
    var payOrder: String = ""
}
