/*
 * LitePal-persisted record of time, type, uuid and content, with zero or empty defaults.
 */
package com.velvarel.baimo.model

import org.litepal.crud.LitePalSupport

class PushExtra : LitePalSupport() {
    var currentTime = 0L
    var type = 0
    var uuid = ""
    var content = ""
}
