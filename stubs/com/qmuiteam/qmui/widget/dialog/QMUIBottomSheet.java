/*
 * Shows and hides with no slide-up animation, unlike the real bottom sheet.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** Stand-in for QMUI 1.x QMUIBottomSheet: a dialog pinned to the bottom, full width, showing an inflated layout. */
public class QMUIBottomSheet extends Dialog {
    private View contentView;

    public QMUIBottomSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResId) {
        contentView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
        super.setContentView(contentView);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getContentView() {
        return contentView;
    }
}
