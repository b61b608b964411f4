/*
 * Mutable holder of a single count, starting at zero.
 */
package com.velvarel.baimo.model

class MessageNum {
    var num = 0
}
