/*
 * Shows the connected user's messages with one target as plain text rows ("name: text"), rebuilt
 * by refresh() after every RongIM change, and sends typed text through RongIM.sendMessage.
 * RongCloud's own fragment instead loads its history from the IM server and renders rich message
 * types such as images and voice.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.location.IUserInfoProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * Stand-in for RongCloud's ConversationFragment: the in-memory messages with the target (from the
 * Uri, else the activity's intent data "targetId"), an input and a send button. Tapping a message
 * reports a portrait click on its sender.
 */
public class ConversationFragment extends Fragment {
    private Uri uri;
    private ArrayAdapter<String> adapter;
    private List<Message> shown = new ArrayList<>();
    private String pendingUserId;
    private IUserInfoProvider.UserInfoCallback pendingCallback;
    private final Runnable observer = this::refresh;

    public String getTargetId() {
        return (uri != null ? uri : requireActivity().getIntent().getData()).getQueryParameter("targetId");
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        refresh();
    }

    // Answers at once when the user is known, else once refreshUserInfoCache brings the user.
    public void getUserInfo(String userId, IUserInfoProvider.UserInfoCallback callback) {
        pendingUserId = userId;
        pendingCallback = callback;
        refresh();
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongIM.getInstance().addObserver(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String sender = shown.get(position).senderUserId;
            UserInfo user = RongIM.getInstance().getUserInfo(sender);
            RongIM.ConversationClickListener listener = RongIM.getConversationClickListener();
            if (listener != null) listener.onUserPortraitClick(context, Conversation.ConversationType.PRIVATE,
                    user != null ? user : new UserInfo(sender, sender, null), getTargetId());
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(context);
        EditText input = new EditText(context);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) return;
            input.setText("");
            RongIM.getInstance().sendMessage(getTargetId(), text);
        });
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(send);
        root.addView(bar);
        refresh();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RongIM.getInstance().removeObserver(observer);
    }

    private void refresh() {
        UserInfo user = pendingCallback == null ? null : RongIM.getInstance().getUserInfo(pendingUserId);
        if (user != null) {
            IUserInfoProvider.UserInfoCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onGotUserInfo(user);
        }
        if (adapter == null) return;
        shown = RongIM.getInstance().getMessages(getTargetId());
        adapter.clear();
        for (Message m : shown) {
            UserInfo sender = RongIM.getInstance().getUserInfo(m.senderUserId);
            adapter.add((sender != null ? sender.getName() : m.senderUserId) + ": " + m.getContent().text);
        }
    }
}
