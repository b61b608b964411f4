/*
 * Picker entry that can nest child entries of its own type; the picker shows its name.
 */
package com.velvarel.network.model

import com.contrarywind.interfaces.IPickerViewData

import java.util.ArrayList

class WorkTypeModel : IPickerViewData {
    var name = ""
    var id = 0
    /**
     * Starts as an empty list, never null.
     */
    var childList: ArrayList<WorkTypeModel> = arrayListOf()
    override fun getPickerViewText(): String {
        return name
    }
}
