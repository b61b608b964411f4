/*
 * Immutable data class whose eight fields are required and non-null, with no defaults.
 */
package com.velvarel.network.model

data class VoiceModel(
    val addTime: Long,
    val id: Int,
    val reason: String,
    val status: Int,
    val type: Int,
    val uid: String,
    val updateTime: Long,
    val url: String
)
