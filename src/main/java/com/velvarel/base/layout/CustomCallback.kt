/*
 * Declares a LoadSir callback state whose onCreateView returns layout id 0.
 */
package com.velvarel.base.layout

import com.kingja.loadsir.callback.Callback

class CustomCallback : Callback() {
    override fun onCreateView(): Int {
        return 0
    }
}
