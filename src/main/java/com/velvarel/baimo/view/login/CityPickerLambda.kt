/*
 * Shows a two-level city picker for the edit-info screen and writes the chosen city both to the
 * address text view and to the activity's info being edited.
 */
package com.velvarel.baimo.view.login

import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.setType

class CityPickerLambda(val activity : EditInfoActivity) : (String?) -> Unit {
    override fun invoke(s: String?) {
        // 条件选择器
        activity.cityPicker = activity.cityPicker ?: OptionsPickerBuilder(activity, OnOptionsSelectListener { options1, options2, _, _ ->
            activity.findViewById<TextView>(R.id.appointment_address).text =
                (activity.options1Items[options1]).cityList[options2].name
            activity.info.datingCity =  (activity.options1Items[options1]).cityList[options2].name
        }).setType("选择城市")
            .setLabels("", "", "")
            .build()
        // The picker is built once and cached on the activity, but its data is set again on every
        // call, so it always shows the activity's current first-level items and their city lists.
        activity. cityPicker!!.setPicker(activity. options1Items, activity. options2Items.toList())
        activity. cityPicker!!.show()
    }
}
