/*
 * Immutable value class grouping seven contact detail fields, with the equals, copy and toString
 * that a data class provides.
 */
package com.velvarel.network.model

data class ConDetailsModel(

    val height: Int,
    val weight: Int,
    val address: String,
    val range: String,
    val expectObject: String,
    val qq: String,
    val weChat: String,

)
