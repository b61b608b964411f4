/*
 * LoadSir timeout state that inflates the layout_timeout layout resource.
 */
package com.velvarel.base.layout

import com.velvarel.base.R
import com.kingja.loadsir.callback.Callback

class TimeoutCallback : Callback() {

    override fun onCreateView(): Int {
        return R.layout.layout_timeout
    }
}
