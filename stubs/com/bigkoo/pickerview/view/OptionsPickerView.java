/*
 * A tap in each list dialog picks the item and closes the dialog at once, with no confirm button
 * as in Android-PickerView. The third index is always 0 and the view is always null.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * Stand-in for Android-PickerView's OptionsPickerView: show() opens a list dialog for the first
 * level and, when second-level lists are set, a second list dialog; the pick goes to the listener.
 */
public class OptionsPickerView<T> {
    private final OptionsPickerBuilder b;
    private List<T> items1;
    private List<? extends List<? extends T>> items2;

    public OptionsPickerView(OptionsPickerBuilder b) {
        this.b = b;
    }

    public void setPicker(List<T> items) {
        setPicker(items, null);
    }

    public void setPicker(List<T> items1, List<? extends List<? extends T>> items2) {
        this.items1 = items1;
        this.items2 = items2;
    }

    public void show() {
        choose(items1, b.option1, b.label1, -1);
    }

    private void choose(List<? extends T> items, int selected, String label, int o1) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            T item = items.get(i);
            texts[i] = (item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item)) + label;
        }
        AlertDialog dialog = new AlertDialog.Builder(b.context)
                .setTitle(b.title)
                .setSingleChoiceItems(texts, Math.min(selected, texts.length - 1), (d, which) -> {
                    d.dismiss();
                    if (o1 >= 0) b.listener.onOptionsSelect(o1, which, 0, null);
                    else if (items2 != null) choose(items2.get(which), b.option2, b.label2, which);
                    else b.listener.onOptionsSelect(which, 0, 0, null);
                })
                .setNegativeButton(b.cancelText, null)
                .create();
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        dialog.show();
    }
}
