/*
 * Immutable album entry record holding id, uid, url, status, type, price, lastTime and a reason
 * string.
 */
package com.velvarel.network.model

data class MyAlbumVo(
    val id: Int,
    val lastTime: Long,
    val price: Int,
    val reason: String,
    val status: Int,
    val type: Int,
    val uid: String,
    val url: String
)
