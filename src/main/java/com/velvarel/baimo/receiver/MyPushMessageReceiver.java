/*
 * Handles notification events from the io.rong push library. When a notification arrives, the
 * receiver returns false and does nothing else. When one is clicked, it posts a type-2 Notif event
 * through EventBus to a MainActivity already in the stack, then always starts MainActivity.
 */
package com.velvarel.baimo.receiver;

import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.ActivityUtils;
import com.velvarel.baimo.view.main.MainActivity;

import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.greenrobot.eventbus.EventBus;

public class MyPushMessageReceiver extends PushMessageReceiver {

    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        // The event is posted only when a MainActivity instance already exists, so only a running
        // screen is told about the click. The activity is started in either case.
        if (ActivityUtils.isActivityExistsInStack(MainActivity.class)) {
            MainActivity.Notif notif = new MainActivity.Notif();
            notif.setType(2);
            EventBus.getDefault().post(notif);
        }
        ActivityUtils.startActivity(new Intent(context, MainActivity.class));
        // Returning true reports the click as handled by this receiver.
        return true;
    }
}
