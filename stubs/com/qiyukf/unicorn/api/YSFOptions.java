package com.qiyukf.unicorn.api;

/** Stand-in for Qiyu's YSFOptions: customer-service options (not used here). */
public class YSFOptions {
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UICustomization uiCustomization;
}
