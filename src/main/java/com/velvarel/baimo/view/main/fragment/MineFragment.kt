/*
 * Shows a profile page: a header filled from Cache.userInfo, a four-column grid of menu entries
 * chosen by Cache.commonInfoVo.permission, and an embedded InSquareFragment listing items fetched
 * for App.app.userId. The outer srl pull-to-refresh and load-more drive that child list through
 * loadData, which pages by the id of the last item received. EventBus events update the header in
 * place; the fragment registers in initView and unregisters in onDestroy. Menu taps are routed by
 * entry title to other activities or to the customer-service screen built in kefu.
 */
package com.velvarel.baimo.view.main.fragment

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.TimeUtil
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.isFastDoubleClick
import com.callenia.utils.utils.refResh
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.InSquareFragment
import com.velvarel.baimo.view.login.EditInfoActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.baimo.view.mine.AgainVipRechargeActivity
import com.velvarel.baimo.view.mine.AlbumActivity
import com.velvarel.baimo.view.mine.AuthenticationActivity
import com.velvarel.baimo.view.mine.FollowListActivity
import com.velvarel.baimo.view.mine.SettingActivity
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.velvarel.baimo.view.mine.WalletActivity
import com.velvarel.network.network.DataRetrofit
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.StatusBarNotificationConfig
import com.qiyukf.unicorn.api.UICustomization
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFOptions
import kotlinx.android.synthetic.main.fragment_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class MineFragment : BaseFragment() {

    /**
     * Child list fragment whose adapter and RecyclerView loadData fills; it is reused from
     * childFragmentManager when one was restored.
     */
    private lateinit var instance: InSquareFragment

    /**
     * Latches once a VIP state is seen, after which onResume stops changing the vip badge;
     * initData still sets it directly.
     */
    var isVip = false
    /**
     * Same latch for the video-certification badge, also set by the VideoCert event.
     */
    var isVideoCert = false


    override fun initListener() {
        super.initListener()

        // Status bar text color follows the header scrolling out of view
        this.scroll.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->

            if (scrollY <= 203.toPx(act)) {
                act.setStartBarWhite()
            } else {
                act.setStartBarBlack()
            }

        }

        adapter.isFastDoubleClick({ _, _, position ->

            when (list[position].title) {
                "会员" -> {
                    // The non-null assertion throws if Cache.userInfo is still null when this
                    // entry is tapped.
                    if (Cache.userInfo!!.isVip == 1) {
                        startActivity<AgainVipRechargeActivity>()
                    } else {
                        startActivity<VipRechargeActivity>()
                    }
                }
                "钱包" -> startActivity<WalletActivity>()
                "隐私" -> showToast("暂无")
                "设置" -> startActivity<SettingActivity>()
                "相册" -> startActivity<AlbumActivity>()
                "认证" -> startActivity<AuthenticationActivity>()
                "关注" -> startActivity<FollowListActivity>()
                "客服" -> kefu()
            }
        })


        this.srl.setOnRefreshListener {
            // loadSimpleInfo only fetches while onRefresh is true, so a plain pull refreshes the
            // list and leaves the header as it is.
            loadSimpleInfo()
            loadData(true)
        }



        this.srl.setOnLoadMoreListener {
            loadData(false)
        }

        this.edit_info.isFastDoubleClick({ v ->
            startActivity<EditInfoActivity>({ it.putExtra("isRegister", false) })
        })
    }

    /**
     * Paging cursor: null asks for the first page, otherwise the id of the last item already
     * shown.
     */
    private var lastId: Int? = null

    fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            lastId = null
        }

        // Pages hold 6 items; if a page ends with id 42, the next load-more sends 42 as the
        // cursor.
        DataRetrofit.serviceAllList(lastId, App.app.userId, 6).onResult {
            instance.adapter.refResh(it, isRefresh, this@MineFragment.srl, instance.rv, R.layout.layout_dynamic_empty)
            // The cursor is taken after the list is updated; a failed or empty page keeps it.
            lastId = it?.lastOrNull()?.id ?: lastId
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun updateData(info: EditInfoActivity.UpdateData) {
        // An avatar-only change just reloads the image from the cache; any other change fetches
        // the full info again.
        if (info.head) {
            this.head_img.glide1(Cache.userInfo!!.url, 2)
        } else {
            // Opens the gate in loadSimpleInfo so the fetch below actually runs.
            onRefresh = true
            loadSimpleInfo()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun vis(info: VideoCert) {
        this.real.visibility = View.VISIBLE
        this.isVideoCert = true
        Cache.userInfo?.isVideoCert = 1
    }


    override fun onResume() {
        super.onResume()

        val userInfo = Cache.userInfo
        if (userInfo != null) {
            if (!isVip) {
                if (userInfo.isVip == 1) {
                    isVip = true
                    vip.visibility = View.VISIBLE
                } else {
                    vip.visibility = View.GONE
                }
            }

            if (!isVideoCert) {
                if (userInfo.isVideoCert == 1) {
                    isVideoCert = true
                    real.visibility = View.VISIBLE
                } else {
                    real.visibility = View.GONE
                }
            }

        }


    }

    override fun initView() {
        super.initView()

        this.mine_lin.setRadiusAndShadow(10.toPx(act), 1.toPx(act), 1f)

        // The child fragment has its own refresh and load-more turned off because this fragment's
        // srl drives both through loadData. One the child fragment manager restored is reused.
        val restored = childFragmentManager.findFragmentById(R.id.dynamic_list) as? InSquareFragment
        // Refresh and load-more are disabled on the child even when it is restored, so it cannot
        // page on its own alongside srl.
        this.instance = restored ?: InSquareFragment.newInstance(App.app.userId)
        instance.enableRefresh = false
        instance.enableMore = false

        if (restored == null) childFragmentManager.beginTransaction().apply {
            add(R.id.dynamic_list, instance)
        }.commit()

        this.constraint.isFocusable = true
        this.constraint.isFocusableInTouchMode = true
        this.constraint.requestFocus()

        this.rv.layoutManager = GridLayoutManager(act, 4)
        this.adapter = Adapter(list)
        this.rv.adapter = adapter


        this.rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Top spacing for every row after the first
                if (parent.getChildAdapterPosition(view) > 3) {
                    outRect.top = 12.toPx(act)
                }
            }

        })

        EventBus.getDefault().register(this)

        // Without the common info the menu cannot be built, so it is fetched first; a null result
        // leaves the menu empty.
        if (Cache.commonInfoVo == null) {
            act.showTipDialog("请稍等")
            DataRetrofit.commonInfo().onResult {
                if (it != null) {
                    Cache.commonInfoVo = it
                    initAdapter()
                }
            }
        } else {
            initAdapter()
        }


    }

    // The permission value decides which menu entries are shown
    private fun initAdapter() {
        if (Cache.commonInfoVo!!.permission == "1" || Cache.commonInfoVo!!.permission == "1,2") {
            list.add(Item(R.drawable.mine_vip_icon, "会员"))
        }

        list.add(Item(R.drawable.mine_wallet_icon, "钱包"))
        list.add(Item(R.drawable.mine_setting_icon, "设置"))
        list.add(Item(R.drawable.mine_album_icon, "相册"))
        list.add(Item(R.drawable.mine_follow_icon, "关注"))

        if (Cache.commonInfoVo!!.permission == "2" || Cache.commonInfoVo!!.permission == "1,2") {
            list.add(Item(R.drawable.mine_authentication_icon, "认证"))
        }


        list.add(Item(R.drawable.customer_service_icon, "客服"))
        adapter.notifyDataSetChanged()
    }


    /**
     * Options are passed to Unicorn before the service screen opens, so they apply to that screen:
     * notifications open MainActivity, and the user's avatar path is shown on the user's side.
     */
    fun kefu() {
        val source = ConsultSource("mineFragment", "个人中心", "保留字段")
        val options = YSFOptions()

        val headerForNotify = StatusBarNotificationConfig()
        headerForNotify.notificationEntrance = MainActivity::class.java
        options.statusBarNotificationConfig = headerForNotify

        val uiCustomization = UICustomization()
        uiCustomization.rightAvatar = "http://image.app.example/${Cache.userInfo?.url}"
        options.uiCustomization = uiCustomization

        Unicorn.updateOptions(options)
        Unicorn.openServiceActivity(act, "客服", source)
    }


    override fun initData() {
        super.initData()
        val userInfo = Cache.userInfo
        if (userInfo != null) {
            // When no age is stored it is computed as the difference of calendar years, ignoring
            // whether the birthday has passed this year.
            if (userInfo.age == 0) userInfo.age = TimeUtil.getYear() - TimeUtil.getYear(Date(userInfo.birthday))
            this.head_img.glide1(userInfo.url, 2)
            this.vip.visibility = if (userInfo.isVip == 1) View.VISIBLE else View.GONE
            this.nick_name.text = userInfo.nickname
            this.real.visibility = if (userInfo.isVideoCert == 1) View.VISIBLE else View.GONE

            // sex 1 selects the man background and icon; any other value selects the woman ones.
            this.linearLayout.background = if (userInfo.sex == 1) R.drawable.man_bg.asResDrawable() else R.drawable.woman_bg.asResDrawable()
            this.age.text = userInfo.age.toString()

            this.age.setCompoundDrawablesWithIntrinsicBounds(if (userInfo.sex == 1) R.drawable.man.asResDrawable() else R.drawable.woman.asResDrawable(), null, null, null)

            this.constellation.text = userInfo.constellation
            // An empty or null city falls back to a fixed city name.
            if (userInfo.cityName.isNullOrEmpty()) {
                this.city.text = "上海市"
            } else {
                this.city.text = userInfo.cityName
            }
        }
    }


    override fun lazyLoad() {
        // Only the first lazyLoad triggers autoRefresh, which runs the srl refresh listener;
        // setting refresh back to true makes the next lazyLoad refresh again.
        if (refresh) {
            refresh = false
            this.srl.autoRefresh()
        }
    }

    var refresh = true

    /**
     * Gate for loadSimpleInfo; it is cleared when the fetch returns, and the result then replaces
     * Cache.userInfo and redraws the header through initData.
     */
    private var onRefresh = false
    private fun loadSimpleInfo() {
        if (onRefresh)
            DataRetrofit.simpleInfo().onResult {
                onRefresh = false
                Cache.userInfo = it
                initData()
            }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Shared between the adapter and the click handler, so a tapped position indexes the same
     * entry that was drawn there.
     */
    val list = ArrayList<Item>()

    private lateinit var adapter: Adapter

    data class Item(val img: Int, val title: String)

    /**
     * Carries no data; posting it only signals that video certification succeeded.
     */
    class VideoCert

    class Adapter(list: List<Item>) : BaseQuickAdapter<Item, BaseViewHolder>(R.layout.mine_item, list) {
        override fun convert(helper: BaseViewHolder?, item: Item?) {
            helper!!.getView<TextView>(R.id.item).apply {
                text = item!!.title
                // The icon is drawn above the title text.
                setCompoundDrawablesWithIntrinsicBounds(null, item.img.asResDrawable(), null, null)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    companion object {

        fun newInstance(): MineFragment {
            val homeFragment = MineFragment()
            return homeFragment
        }
    }
}
