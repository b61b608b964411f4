/*
 * Handles RongIM conversation clicks. A portrait tap posts a LookUserInfo event carrying the
 * tapped user's id on the default EventBus. Every other click kind returns false.
 */
package com.velvarel.baimo.listener_interface

import android.content.Context
import android.view.View

import com.velvarel.baimo.view.chat.ChatActivity

import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo

import org.greenrobot.eventbus.EventBus

class MyConversationClickListener : RongIM.ConversationClickListener {
    override fun onUserPortraitClick(
        context: Context,
        conversationType: Conversation.ConversationType,
        user: UserInfo,
        targetId: String
    ): Boolean {
        // Only subscribers registered on the default bus receive this event, so the handler must
        // listen there.
        EventBus.getDefault().post(ChatActivity.LookUserInfo().apply {
            uuid = user.userId
        })
        // True reports the portrait tap as handled here, unlike the other callbacks, which leave
        // it unhandled by returning false.
        return true
    }

    override fun onMessageClick(
        context: Context,
        view: View,
        message: Message
    ) = false

    override fun onMessageLinkClick(
        context: Context,
        link: String,
        message: Message
    ) = false

    override fun onMessageLongClick(
        context: Context,
        view: View,
        message: Message
    ) = false

    override fun onUserPortraitLongClick(
        context: Context,
        conversationType: Conversation.ConversationType,
        user: UserInfo,
        targetId: String
    ) = false
}
