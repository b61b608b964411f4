/*
 * Mutable holder for a single introduce string, empty by default.
 */
package com.velvarel.baimo.model

class IntroduceModel {
    var introduce=""
}
