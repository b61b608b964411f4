/*
 * Any of year, month or day in the mask opens a full date dialog, so masked-out date fields can
 * still be picked. Seconds are never pickable here, unlike Android-PickerView's wheels.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

/**
 * Stand-in for Android-PickerView's TimePickerView: show() opens a DatePickerDialog when the mask
 * has year/month/day, then a TimePickerDialog when it has hour/minute; fields left out are zero.
 */
public class TimePickerView {
    private final TimePickerBuilder b;

    public TimePickerView(TimePickerBuilder b) {
        this.b = b;
    }

    public void show() {
        Calendar c = Calendar.getInstance();
        int[] fields = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
        for (int i = 0; i < 3; i++) if (!b.type[i + 3]) c.set(fields[i], 0);
        c.set(Calendar.MILLISECOND, 0);
        if (b.type[0] || b.type[1] || b.type[2]) {
            open(new DatePickerDialog(b.context, (v, y, m, d) -> {
                c.set(y, m, d);
                time(c);
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        } else time(c);
    }

    private void time(Calendar c) {
        if (b.type[3] || b.type[4]) {
            open(new TimePickerDialog(b.context, (v, h, m) -> {
                c.set(Calendar.HOUR_OF_DAY, h);
                c.set(Calendar.MINUTE, m);
                b.listener.onTimeSelect(c.getTime(), null);
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true));
        } else b.listener.onTimeSelect(c.getTime(), null);
    }

    private void open(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        dialog.show();
    }
}
