/*
 * Immutable data class; all five fields must be passed, since none has a default.
 */
package com.velvarel.network.model

data class VipMeal(
    val id: Int,
    val name: String,
    val period: String,
    val price: Double,
    val stauts: Int
)
