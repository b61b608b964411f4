/*
 * IOException subtype with no state, so only its type tells it apart from other I/O failures.
 */
package com.velvarel.network.model

import java.io.IOException

class Base401 : IOException() {
}
