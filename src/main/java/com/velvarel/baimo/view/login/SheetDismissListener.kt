/*
 * Closes the given bottom sheet on any click and changes nothing else.
 */
package com.velvarel.baimo.view.login

import android.view.View
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class SheetDismissListener(private val sheet: QMUIBottomSheet) : View.OnClickListener {

    override fun onClick(view: View?) {
        sheet.dismiss()
    }
}
