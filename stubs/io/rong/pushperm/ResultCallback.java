package io.rong.pushperm;

/** Stand-in for RongCloud's push-permission ResultCallback: told how a permission check ended. */
public interface ResultCallback {
    enum FailedType { NOT_OPENED }

    boolean onBeforeShowDialog(String value);

    void onAreadlyOpened(String value);

    void onGoToSetting(String value);

    void onFailed(String value, FailedType type);
}
