package io.rong.push.notification;

/** Stand-in for RongCloud's PushNotificationMessage: a pushed notification (none arrive here). */
public class PushNotificationMessage {
}
