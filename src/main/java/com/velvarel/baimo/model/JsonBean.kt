package com.velvarel.baimo.model

import com.contrarywind.interfaces.IPickerViewData

/**
 * A province of assets/province.json with its cities and each city's areas.
 */
class JsonBean : IPickerViewData {
    var name: String = ""
    var cityList: List<City> = arrayListOf()

    class City {
        var name: String = ""
        var area: List<String> = arrayListOf()
    }

    override fun getPickerViewText() = name
}
