package com.qiyukf.unicorn.api;

/** Stand-in for Qiyu's StatusBarNotificationConfig: the activity a service notification opens (not used here). */
public class StatusBarNotificationConfig {
    public Class<?> notificationEntrance;
}
