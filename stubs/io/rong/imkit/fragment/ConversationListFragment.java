/*
 * Lists chat partners as plain text rows ("name (n)"), rebuilt by refresh() on every RongIM
 * change, and opens a chat with startPrivateChat on tap. RongCloud's list also shows portraits,
 * last messages and times.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * Stand-in for RongCloud's ConversationListFragment: lists the connected user's in-memory private
 * chats, latest first, with unread counts; a tap opens the chat. The Uri's display options are kept only.
 */
public class ConversationListFragment extends Fragment {
    private Uri uri;
    private ArrayAdapter<String> adapter;
    private List<String> targets = new ArrayList<>();
    private final Runnable observer = this::refresh;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongIM.getInstance().addObserver(observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                RongIM.getInstance().startPrivateChat(requireContext(), targets.get(position), name(targets.get(position))));
        refresh();
        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RongIM.getInstance().removeObserver(observer);
    }

    private String name(String userId) {
        UserInfo user = RongIM.getInstance().getUserInfo(userId);
        return user != null ? user.getName() : userId;
    }

    private void refresh() {
        if (adapter == null) return;
        targets = RongIM.getInstance().getConversationTargets();
        adapter.clear();
        for (String target : targets) {
            int unread = RongIM.getInstance().getUnreadCount(target);
            adapter.add(name(target) + (unread > 0 ? " (" + unread + ")" : ""));
        }
    }
}
