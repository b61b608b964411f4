/*
 * Declares an empty singleton object with no members.
 */
package com.velvarel.network.downfile

object Constant
