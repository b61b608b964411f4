package com.contrarywind.interfaces;

/** Stand-in for Android-PickerView's IPickerViewData: an item that gives the picker its label. */
public interface IPickerViewData {
    String getPickerViewText();
}
