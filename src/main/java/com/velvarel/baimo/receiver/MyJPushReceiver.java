/*
 * Reacts to two JPush broadcast actions and ignores all others. For a received notification it
 * builds a PushExtra from the extras JSON and the alert text, stamps the arrival time and saves
 * the record. For an opened notification it posts a MainActivity.Notif over EventBus when
 * MainActivity is already in the stack, then starts MainActivity.
 */
package com.velvarel.baimo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.ActivityUtils;
import com.velvarel.baimo.model.PushExtra;
import com.velvarel.baimo.view.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush's system notifications. Each one that arrives is kept as a PushExtra record, which the
 * "系统" page lists; opening one shows that page.
 */
public class MyJPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            PushExtra pushExtra = new PushExtra();
            String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            // Without extras the record keeps its default type and uuid. A missing key reads as 0
            // or an empty string. Malformed JSON is only printed, so the record is still saved
            // with its text and time.
            if (extras != null) {
                try {
                    JSONObject json = new JSONObject(extras);
                    pushExtra.setType(json.optInt("type"));
                    pushExtra.setUuid(json.optString("uuid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String alert = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
            // With no alert text, the content stays unset.
            if (alert != null) {
                pushExtra.setContent(alert);
            }
            // Milliseconds since the epoch, taken when the broadcast arrives.
            pushExtra.setCurrentTime(System.currentTimeMillis());
            pushExtra.save();
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            // As in MyPushMessageReceiver: a MainActivity already in the stack turns to the page.
            if (ActivityUtils.isActivityExistsInStack(MainActivity.class)) {
                MainActivity.Notif notif = new MainActivity.Notif();
                notif.setType(1);
                EventBus.getDefault().post(notif);
            }
            // Started in both cases, so a tap always brings up MainActivity, new or existing.
            ActivityUtils.startActivity(new Intent(context, MainActivity.class));
        }
    }
}
