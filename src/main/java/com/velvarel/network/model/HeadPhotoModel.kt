/*
 * Immutable image record pairing a url with its numeric id, type and Long addTime.
 */
package com.velvarel.network.model

data class HeadPhotoModel(
    val addTime: Long,
    val id: Int,
    val type: Int,
    val url: String
)
