package com.qiyukf.unicorn.api;

import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for Qiyu's Unicorn: there is no customer-service host here, so opening it only says so in a dialog. */
public class Unicorn {
    public static void updateOptions(YSFOptions options) {
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        new AlertDialog.Builder(context).setTitle(title).setMessage("在线客服暂不可用").setPositiveButton(android.R.string.ok, null).show();
    }
}
