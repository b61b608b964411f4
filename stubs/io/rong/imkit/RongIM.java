package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

/**
 * Stand-in for RongCloud's RongIM. There is no IM server here: chats live in memory on this device
 * (each user's copy of the messages, unread flags, a user-info cache). connect() takes the token as the user id.
 */
public class RongIM {
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface ConversationClickListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user, String targetId);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link, Message message);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    private static final RongIM INSTANCE = new RongIM();
    private static OnReceiveMessageListener receiveMessageListener;
    private static UserInfoProvider userInfoProvider;
    private static ConversationClickListener conversationClickListener;
    private String userId;
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, List<Message>> inboxes = new HashMap<>();
    private final List<Runnable> observers = new ArrayList<>();

    public static RongIM getInstance() {
        return INSTANCE;
    }

    // Connecting hands the user's unread messages to the receive listener, as a server delivers what came offline.
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        INSTANCE.userId = token;
        INSTANCE.changed();
        callback.onSuccess(token);
        List<Message> unread = new ArrayList<>();
        for (Message m : INSTANCE.inbox(token)) if (!m.read) unread.add(m);
        for (int i = 0; i < unread.size() && receiveMessageListener != null; i++) {
            receiveMessageListener.onReceived(unread.get(i), unread.size() - i - 1);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static void setConversationClickListener(ConversationClickListener listener) {
        conversationClickListener = listener;
    }

    public static ConversationClickListener getConversationClickListener() {
        return conversationClickListener;
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        users.put(userInfo.getUserId(), userInfo);
        changed();
    }

    // From the cache, else from the provider (which may answer later through refreshUserInfoCache).
    public UserInfo getUserInfo(String userId) {
        if (!users.containsKey(userId) && userInfoProvider != null) {
            UserInfo info = userInfoProvider.getUserInfo(userId);
            if (info != null) users.put(userId, info);
        }
        return users.get(userId);
    }

    // Opens the chat screen: the activity that handles rong://<package>/conversation/private?targetId=…
    public void startPrivateChat(Context context, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
                .appendPath(Conversation.ConversationType.PRIVATE.getName())
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName()));
    }

    // Puts a copy in the sender's and in the receiver's inbox; the receiver's copy is unread.
    public void sendMessage(String targetId, String text) {
        MessageContent content = new MessageContent(text, getUserInfo(userId));
        Message own = new Message(targetId, userId, content);
        own.read = true;
        inbox(userId).add(own);
        inbox(targetId).add(new Message(userId, userId, content));
        changed();
    }

    // The connected user's messages with targetId, oldest first; they become read.
    public List<Message> getMessages(String targetId) {
        List<Message> list = new ArrayList<>();
        int unread = getUnreadCount(targetId);
        for (Message m : inbox(userId)) {
            if (m.getTargetId().equals(targetId)) {
                m.read = true;
                list.add(m);
            }
        }
        if (unread > 0) changed();
        return list;
    }

    // The connected user's conversation partners, latest first.
    public List<String> getConversationTargets() {
        List<String> targets = new ArrayList<>();
        List<Message> inbox = inbox(userId);
        for (int i = inbox.size() - 1; i >= 0; i--) {
            if (!targets.contains(inbox.get(i).getTargetId())) targets.add(inbox.get(i).getTargetId());
        }
        return targets;
    }

    // Unread messages of the connected user from targetId, or from everyone when targetId is null.
    public int getUnreadCount(String targetId) {
        int n = 0;
        for (Message m : inbox(userId)) if (!m.read && (targetId == null || m.getTargetId().equals(targetId))) n++;
        return n;
    }

    public int getTotalUnreadCount() {
        return getUnreadCount(null);
    }

    // Observers run after every change (connect, message sent, user info refreshed).
    public void addObserver(Runnable observer) {
        observers.add(observer);
    }

    public void removeObserver(Runnable observer) {
        observers.remove(observer);
    }

    private List<Message> inbox(String owner) {
        List<Message> inbox = inboxes.get(owner);
        if (inbox == null) inboxes.put(owner, inbox = new ArrayList<>());
        return inbox;
    }

    private void changed() {
        for (Runnable r : new ArrayList<>(observers)) r.run();
    }
}
