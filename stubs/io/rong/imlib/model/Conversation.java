package io.rong.imlib.model;

import java.util.Locale;

/** Stand-in for RongCloud's Conversation: only its ConversationType, used in conversation Uris. */
public class Conversation {
    public enum ConversationType {
        PRIVATE, GROUP, DISCUSSION, PUBLIC_SERVICE, SYSTEM;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
