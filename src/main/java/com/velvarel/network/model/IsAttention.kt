/*
 * Holds a single Int flag, isAttention, which stays 0 until set.
 */
package com.velvarel.network.model

class IsAttention {
    var isAttention =0
}
