package com.velvarel.baimo.common

import android.app.Dialog
import android.content.Context
import android.view.View
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.toPx

/**
 * A plain centred dialog whose width is given in dp, like VipDialog.
 */
class MyDialog(context: Context) : Dialog(context, R.style.MyDialog) {

    fun setContentView(view: View, width: Int) {
        setContentView(view)
        window?.attributes = window?.attributes?.apply { this.width = width.toPx(context) }
    }
}
