package io.rong.imlib;

/** Stand-in for RongCloud's RongIMClient: the connect callback and its error codes (connecting never fails here). */
public class RongIMClient {
    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        ;

        public String getMessage() {
            return name();
        }

        public int getValue() {
            return ordinal();
        }
    }
}
