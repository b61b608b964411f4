package io.rong.imlib.model;

/** Stand-in for RongCloud's Message: one user's copy of a message in the conversation with targetId. */
public class Message {
    private final String targetId;
    public final String senderUserId;
    private final MessageContent content;
    public boolean read;

    public Message(String targetId, String senderUserId, MessageContent content) {
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }
}
