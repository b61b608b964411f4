/*
 * Persistent record: extending LitePalSupport lets LitePal save and query instances as rows in a
 * database table.
 */
package com.velvarel.network.model

import org.litepal.crud.LitePalSupport

class IntimityModel: LitePalSupport() {
    var uuid = ""

    var id = 0

    var dynamicType = 0

    var intimityType = 0
}
