package com.velvarel.network.model

/**
 * A VIP plan. A discount of 1 or more means no discount.
 */
class ServiceList {
    var id: Int = 0
    var name: String = ""
    var price: Double = 0.0
    var discount: Double = 1.0
}
