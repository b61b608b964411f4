/*
 * Holds one price as a Double, 0.0 until assigned.
 */
package com.velvarel.network.model

class Price {
    var price: Double = 0.0
}
