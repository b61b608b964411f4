/*
 * Hosts a two-page pager: page 0 is the RongIM conversation list and page 1 is the system-notice
 * list, with a sliding tab strip inflated into the top container. The fragment registers on the
 * default EventBus in initView and unregisters in onDestroy. While registered, Notif events switch
 * pages on the main thread. Incoming Message events without sender info cause a server lookup, and
 * the result fills RongIM's user cache.
 */
package com.velvarel.baimo.view.main.fragment

import android.net.Uri
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.flyco.tablayout.SlidingTabLayout
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.network.DataRetrofit
import io.rong.imkit.RongIM
import io.rong.imkit.fragment.ConversationListFragment
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.fragment_dynamic.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 动态
 */
class DynamicFragment : BaseFragment() {

    /**
     * Inflated in initView and bound to vp only after the pager adapter has been set.
     */
    private lateinit var tab: SlidingTabLayout


    override fun lazyLoad() {
    }


    /**
     * Must be assigned before setConfig runs, because setConfig writes its uri.
     */
    private lateinit var mMiFragment: ConversationListFragment
    override fun initView() {
        super.initView()
        //添加TabLayout
        tab = LayoutInflater.from(context)
            .inflate(R.layout.tab_layout, null, false) as SlidingTabLayout
        top.addView(tab)

        //融云消息列表
        mMiFragment =
            ConversationListFragment
            .instantiate(act, ConversationListFragment::class.java.name) as ConversationListFragment
        // Reads mMiFragment, so this call has to come after the instantiate call above.
        setConfig()

        //系统通知列表
        val noticeFragment = InDynamicFragment.newInstance()
        // Fixed at two pages: position 0 returns the conversation list, and every other position
        // returns the notice list.
        vp.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount(): Int = 2

            override fun getItem(position: Int): Fragment {
                return if (position == 0) mMiFragment else noticeFragment
            }
        }
        // The title order must match getItem: 消息 for the conversation list, 系统 for notices.
        tab.setViewPager(vp, arrayOf("消息", "系统"))
        // EventBus throws if the same subscriber registers twice, so this check guards against a
        // repeated initView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun notif(notif: MainActivity.Notif) {
        // Type 2 selects the conversation page; any other type, such as 1 or 3, selects the system
        // page.
        if (notif.type == 2) {
            vp.currentItem = 0
        } else {
            vp.currentItem = 1
        }

    }

    private fun setConfig() {
        val uri = Uri.parse("rong://" + act.applicationInfo.packageName).buildUpon()
            .appendPath("conversationlist")
            .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话非聚合显示
            .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//设置群组会话非聚合显示
            .appendQueryParameter(Conversation.ConversationType.DISCUSSION.getName(), "false")//设置讨论组会话非聚合显示
            .appendQueryParameter(Conversation.ConversationType.PUBLIC_SERVICE.getName(), "false")//设置公共服务号会话非聚合显示
            .appendQueryParameter(Conversation.ConversationType.SYSTEM.getName(), "true")//设置系统会话聚合显示
            .build()
        mMiFragment.uri = uri
    }


    // 提供对方信息
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun chatToOther(message: Message) {
        // Only messages whose content carries no user info trigger a lookup; all others are left
        // alone.
        val userInfo = message.content.userInfo
        if (userInfo == null) {
            val id = message.targetId
            // Looks up the sender by targetId; a null result leaves the cache unchanged.
            onResult(DataRetrofit.userInfo(id)) { res: SimpleInfo? ->
                if (res != null) {
                    // Caches the id, the nickname and an avatar URI made by prefixing the returned
                    // url with a fixed image host, so RongIM can show this sender.
                    RongIM.getInstance().refreshUserInfoCache(
                        UserInfo(
                            res.id, res.nickname,
                            Uri.parse("http://image.example/" + res.url)
                        )
                    )
                }
            }
        }

    }


    override fun getLayoutId(): Int = R.layout.fragment_dynamic

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, so the destroyed fragment stops receiving Notif
        // and Message events.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        fun newInstance(): DynamicFragment {
            return DynamicFragment()
        }
    }

}
