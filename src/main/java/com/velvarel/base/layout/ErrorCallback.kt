/*
 * LoadSir error state that inflates the layout_error layout resource.
 */
package com.velvarel.base.layout

import com.velvarel.base.R
import com.kingja.loadsir.callback.Callback

class ErrorCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.layout_error
    }
}
