package io.rong.pushperm;

import android.app.Activity;

import androidx.core.app.NotificationManagerCompat;

/** Stand-in for RongCloud's push-permission helper: checks only that notifications are enabled, and shows no dialog. */
public class RongPushPremissionsCheckHelper {
    public static void checkPermissionsAndShowDialog(Activity activity, ResultCallback callback) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) callback.onAreadlyOpened("notifination");
        else callback.onFailed("notifination", ResultCallback.FailedType.NOT_OPENED);
    }
}
