/*
 * Single-field holder whose rcToken string stays empty until assigned.
 */
package com.velvarel.network.model

class RyToken {
    /**
     * 融云tooken
     */
    var rcToken: String = ""
}
