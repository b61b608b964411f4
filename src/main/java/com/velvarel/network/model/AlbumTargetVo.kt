package com.velvarel.network.model

import java.io.Serializable

/**
 * An album item; url is null while it is locked (or for the "add" slot). type 1 is a photo, else a video.
 */
class AlbumTargetVo : Serializable {
    var id: Int = 0
    var url: String? = null
    var type: Int = 1
    var price: Double = 0.0
}
