/*
 * Closes the bottom sheet it is given when clicked, and does nothing else.
 */
package com.velvarel.baimo.view.login

import android.view.View
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

/**
 * 取消
 */
class DismissClickListener(private val sheet: QMUIBottomSheet) : View.OnClickListener {
    override fun onClick(v: View) {
        sheet.dismiss()
    }
}
