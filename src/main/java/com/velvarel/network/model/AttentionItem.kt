/*
 * Immutable user profile record in which no property has a default, so every value must be
 * supplied when it is constructed.
 */
package com.velvarel.network.model

data class AttentionItem (
    val attentionId: Int,
    val birthday: Long,
    val cityCode: Int,
    val cityName: String,
    val id: Int,
    val isLogin: Int,
    val isVip: Int,
    val lat: Double,
    val lng: Double,
    val nickName: String,
    val sex: Int,
    val url: String
)
