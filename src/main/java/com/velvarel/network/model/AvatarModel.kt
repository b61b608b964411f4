/*
 * Immutable avatar record with a status, a reason, and add and update timestamps held as Longs.
 */
package com.velvarel.network.model

data class AvatarModel(
    val addTime: Long,
    val id:Int,
    val reason: String,
    val status: Int,
    val type: Int,
    val uid: String,
    val updateTime: Long,
    val url: String
)
