/*
 * Immutable list-entry record where every field is a String except the Int collects count.
 */
package com.velvarel.network.model

data class ConListInfoModel(
    val name: String,
    val img: String,
    val skill: String,
    val age: String,
    val constellation: String,
    val distance: String,
    val collects: Int

    )
