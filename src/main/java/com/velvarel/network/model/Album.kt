/*
 * Immutable album record; data-class equality, hashing and copy cover all seven properties.
 */
package com.velvarel.network.model

data class Album(
    val buy: Int,
    val id: Int,
    val lastTime: Long,
    val price: Int,
    val type: Int,
    val uid: String,
    val url: String
)
