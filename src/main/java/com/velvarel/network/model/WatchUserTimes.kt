/*
 * Holds a nullable permission string and a times count starting at 0.
 */
package com.velvarel.network.model

class WatchUserTimes {
    var permission: String? = null
    var times = 0
}
