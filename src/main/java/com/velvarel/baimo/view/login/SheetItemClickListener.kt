/*
 * Confirms a multi-choice bottom sheet. The chosen TypeModel ids are written to one of three
 * fields of activity.info, picked by type, and the first chosen name is shown in textView before
 * the sheet closes.
 */
package com.velvarel.baimo.view.login

import android.view.View
import android.widget.TextView
import com.callenia.utils.utils.showToast
import com.velvarel.network.model.TypeModel
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class SheetItemClickListener(
    private val sheet: QMUIBottomSheet, private val activity: EditInfoActivity,
    private val select: ArrayList<TypeModel>, private val toast: String, private val type: Int,
    private val textView: TextView, private val items: List<*>
): View.OnClickListener {
    override fun onClick(view: View?) {
        // With nothing chosen the sheet stays open and only the given toast shows.
        if (select.isEmpty()) {
            showToast(toast)
        } else {
            var listParams = ""
            for (i in select) listParams += i.id.toString() + ","
            when (type) {
                // The loop leaves a trailing comma, which substring drops: ids 3 and 7 build
                // "3,7," and store "3,7". A type other than 1 to 3 sets no field.
                1 -> activity.info.expectedTypeIds = listParams.substring(0, listParams.length - 1)
                2 -> activity.info.datingProgramIds = listParams.substring(0, listParams.length - 1)
                3 -> activity.info.skillIds = listParams.substring(0, listParams.length - 1)
            }
            if (select.size > 1) {
                textView.text = select[0].name + "..等"
            } else {
                textView.text = select[0].name
            }
            sheet.dismiss()
        }
    }
}
