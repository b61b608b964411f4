/*
 * Builds and shows a two-level profession picker from the loaded work types. The chosen child's id
 * goes into activity.info and its name into the work view.
 */
package com.velvarel.baimo.view.login

import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.setType
import com.velvarel.network.model.WorkTypeModel

class WorkPickerLambda(private val activity : EditInfoActivity) : (List<WorkTypeModel>?) -> Unit {
    override fun invoke(list: List<WorkTypeModel>?) {
        // The tip dialog is hidden first, and a null list shows no picker.
        activity.hideTipDialog()
        list?.let {

            // The second level is each type's childList, in the same order as list, so options1
            // indexes both.
            val childLists =  java.util.ArrayList<List<WorkTypeModel>>()
            for (type in list) {
                childLists.add(type.childList)
            }
            // Built for each list it gets, so the listener reads the list the picker shows.
            activity. workPickerView = OptionsPickerBuilder(activity, OnOptionsSelectListener { options1, options2, _, _ ->
                activity.info.professionIds =list[options1].childList[options2].id.toString()
                activity.findViewById<TextView>(R.id.work).text = list[options1].childList[options2].name

            }).setType("选择职业")
                .setLabels("", "", "")
                .build()
            activity.  workPickerView!!.setPicker(list, childLists.toList())
            activity. workPickerView!!.show()


        }
    }
}
