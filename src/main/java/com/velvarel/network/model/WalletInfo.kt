/*
 * Balance holder where money defaults to 0.0 but both string fields may stay null.
 */
package com.velvarel.network.model

class WalletInfo {
    var aliAccount: String? = null
    var discount: String? = null
    var money: Double = 0.0
}
