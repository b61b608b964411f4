package io.rong.imlib.model;

/** Stand-in for RongCloud's MessageContent: a text message, with the sender's info when it was known. */
public class MessageContent {
    public final String text;
    private final UserInfo userInfo;

    public MessageContent(String text, UserInfo userInfo) {
        this.text = text;
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
