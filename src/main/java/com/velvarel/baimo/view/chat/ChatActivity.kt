/*
 * Hosts a private conversation screen. initData wires up the ConversationFragment from the layout,
 * a back button in the top bar, and a bar title taken from the fragment's user lookup. When that
 * lookup does not answer at once, the user's profile is fetched from DataRetrofit and pushed into
 * the RongIM user cache. Between onCreate and onDestroy the activity is registered with EventBus,
 * and LookUserInfo events use Cache.ids and the server's times value to choose between opening
 * ConInfoActivity and showing the newVipDialog dialog.
 */
package com.velvarel.baimo.view.chat

import android.net.Uri
import android.os.Bundle

import com.callenia.utils.utils.put
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.newVipDialog
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationFragment
import io.rong.imkit.plugin.location.IUserInfoProvider
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.UserInfo

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity() {
    /**
     * Event payload received by updateData. uuid names the user whose info should be shown.
     */
    class LookUserInfo {
        var uuid: String = ""
    }

    private var fragment: ConversationFragment? = null
    /**
     * Cleared inside onGotUserInfo, so it stays true only if getUserInfo did not call back before
     * returning.
     */
    private var shouldFetchUserInfo = true

    override fun getContextViewId(): Int {
        return R.layout.conversation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initData()

        shouldHideKeyboard = false

        // Registered after initData, so updateData cannot run before fragment is set.
        EventBus.getDefault().register(this)
    }

    override fun initData() {
        fragment =
            supportFragmentManager.findFragmentById(R.id.conversation) as ConversationFragment

        findViewById<QMUITopBarLayout>(R.id.top)!!.addLeftBackImageButton().setOnClickListener {
            finish()
        }

        fragment!!.getUserInfo(
            fragment!!.targetId,
            object : IUserInfoProvider.UserInfoCallback {
                override fun onGotUserInfo(userInfo: UserInfo) {
                    shouldFetchUserInfo = false

                    findViewById<QMUITopBarLayout>(R.id.top)!!.setTitle(userInfo.name)
                }

            }
        )

        // Only asks the server when the lookup above did not answer right away
        if (shouldFetchUserInfo) {
            onResult(DataRetrofit.userInfo(fragment!!.targetId)) { userInfo ->
                userInfo?.let {
                    RongIM.getInstance()
                        .refreshUserInfoCache(UserInfo(it.id, it.nickname, Uri.parse("http://image.chat.example/" + it.url)))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun updateData(info: LookUserInfo) {
        // Taps on the current user's own id are ignored.
        if (App.app.userId == info.uuid) {
            return
        }

        // Ids already in Cache.ids open the info screen directly and skip the server check.
        if (Cache.ids.contains(info.uuid)) {
            startActivity(this, ConInfoActivity::class.java) {
                it.put("id", info.uuid)
            }

            return
        }

        // The tip dialog stays up until the server answers. hideTipDialog runs even when times is
        // null.
        showTipDialog("请稍等")

        onResult(DataRetrofit.canWatchUserTimes(info.uuid)) { times ->
            hideTipDialog()

            times?.let {
                // Three branches: -2 opens the info screen and caches the id; -1 shows the dialog
                // without caching; 0 or more shows the dialog and caches the id. Below -2, nothing
                // happens.
                if (it.times == -2) {
                    startActivity(this, ConInfoActivity::class.java) { intent ->
                        Cache.ids.add(info.uuid)

                        intent.put("id", info.uuid)
                    }
                } else if (it.times == -1) {
                    lookUserInfo(it.permission, info.uuid, it.times)
                } else if (it.times > -1) {
                    lookUserInfo(times.permission, info.uuid, times.times)

                    Cache.ids.add(info.uuid)
                }
            }
        }
    }

    fun lookUserInfo(userInfo: String?, uuid: String, times: Int) {
        // With a null permission no dialog is shown, so for times -1 the event has no visible
        // effect.
        if (userInfo == null) {
            return
        }

        userInfo.newVipDialog(this, times, uuid).show()
    }

    private fun enterFragment(mTargetId: String) {
        val uri = Uri.parse("rong://" + applicationInfo.packageName).buildUpon()
            .appendPath("conversation").appendPath(Conversation.ConversationType.PRIVATE.getName())
            .appendQueryParameter("targetId", mTargetId).build()

        fragment!!.setUri(uri)
    }

    override fun onBackPressed() {
        // The fragment handles back first. The activity closes only when the fragment reports it
        // did not consume the press.
        if (!fragment!!.onBackPressed())
            super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the register in onCreate, so EventBus stops holding a reference to the
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
