/*
 * Mutable holder whose discount and end time both default to zero until they are set.
 */
package com.velvarel.network.model

class BuyVipPreInfo {
    //折扣
    var discount:Double = 0.0
    //会员现在结束时间
    var lastVipTime:Long = 0
}
