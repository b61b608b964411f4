/*
 * Shows a paged feed of posts in a RecyclerView inside the srl refresh layout, optionally scoped
 * by a uuid argument that is sent with every serviceAllList request. Pull-to-refresh and load-more
 * both go through loadData, which uses lastId as a cursor. A refresh clears it, each page moves it
 * to that page's last id, and a delete moves it to the new last item. Taps on a row's like count,
 * menu icon and avatar reach one child-click handler, which calls DataRetrofit and then patches
 * adapter.data and notifies the adapter. The nested Adapter binds each post's images, like state,
 * relative time, distance and owner-only controls.
 */
package com.velvarel.baimo.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.TimeUtil
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.isChildFastDoubleClick
import com.callenia.utils.utils.isFastDoubleClick
import com.callenia.utils.utils.put
import com.callenia.utils.utils.refResh
import com.callenia.utils.utils.showToast
import com.jaeger.ninegridimageview.NineGridImageView
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.adapter.NineGridAdapter
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.model.Album
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.gPreview
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.newVipDialog
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.network.model.ServiceAllListModel
import com.velvarel.network.network.DataRetrofit
import kotlinx.android.synthetic.main.fragment_in_square.*
import java.util.Date

class InSquareFragment : BaseFragment() {

    /**
     * Read from arguments in onCreate and null when none was passed; it is sent unchanged to
     * serviceAllList on every page load.
     */
    private var uuid: String? = null
    /**
     * Read only in initView, so a caller must set enableRefresh and enableMore before the view is
     * created; later changes do not reach srl.
     */
    var enableRefresh = true
    var enableMore = true
    lateinit var adapter: Adapter
    override fun getLayoutId() = R.layout.fragment_in_square
    /**
     * Makes lazyLoad start the automatic refresh only on its first call; after that, loads come
     * from the user's pull or load-more.
     */
    private var canRefresh = true
    /**
     * Paging cursor: null asks for the first page, otherwise it holds the id of the last post
     * currently in the list.
     */
    private var lastId :Int? =null

    companion object {
        /**
         * A null uuid is stored as is and later read back as null in onCreate.
         */
        fun newInstance(uuid: String?): InSquareFragment {
            val fragment = InSquareFragment()
            val bundle = Bundle()
            bundle.putString("uuid", uuid)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uuid = arguments?.getString("uuid")
    }

    fun getRv(): RecyclerView = rv

    override fun initView() {
        super.initView()
        rv.layoutManager = LinearLayoutManager(act)
        adapter = Adapter(this)
        rv.adapter = adapter
        srl.setEnableRefresh(enableRefresh)
        srl.setEnableLoadMore(enableMore)
    }

    override fun initListener() {
        super.initListener()
        srl.setOnLoadMoreListener { loadData(false) }
        srl.setOnRefreshListener { loadData(true) }
        // Dispatches taps on the child ids registered in Adapter.convert; i is the tapped adapter
        // position.
        adapter.isChildFastDoubleClick { _, view, i ->
            when (view.id) {
                R.id.count -> {
                    // Disabled until the request returns, so repeated taps cannot send overlapping
                    // like or unlike calls; it is re-enabled even when the result is null.
                    view.isClickable =
                        false
                    // isLike of 0 sends doLike, any other value sends disLike; on a non-null
                    // result the flag flips and the count string is parsed, moved by one and
                    // stored back, e.g. "9" becomes "10".
                    onResult(if (adapter.data[i].isLike == 0) DataRetrofit.doLike(adapter.data[i].id) else DataRetrofit.disLike(adapter.data[i].id)) {
                        view.isClickable = true
                        if (it != null) {
                            if (adapter.data[i].isLike == 0) {
                                adapter.data[i].isLike = 1
                                adapter.data[i].count =
                                    (adapter.data[i].count.toInt() + 1).toString()
                            } else {
                                adapter.data[i].isLike = 0
                                adapter.data[i].count =
                                    (adapter.data[i].count.toInt() - 1).toString()
                            }
                            adapter.notifyItemChanged(i)
                        }
                    }
                }
                R.id.more_iv -> {
                    // deleteDynamic runs only from the confirm callback; more_iv is visible only
                    // on the current user's own posts, see convert.
                    act.showChoiseAlertDialog(
                        "删除", "是否删除当前动态？", "确定", "取消"
                    ) {
                        deleteDynamic(i)
                    }
                }
                R.id.img -> {

                    val uuid = adapter.data[i].uuid
                    // Cache.ids holds uuids already allowed, so those open ConInfoActivity
                    // directly without calling canWatchUserTimes.
                    if (Cache.ids.isNotEmpty() && Cache.ids.contains(uuid)) {
                        startActivity(
                            ConInfoActivity::class.java
                        ) { put("id", uuid) }
                    } else {
                        view.isClickable = false
                        onResult(DataRetrofit.canWatchUserTimes(uuid)) {
                            view.isClickable = true
                            if (it != null) {
                                // times picks the path: -2 opens the profile at once and caches
                                // the uuid, -1 shows the dialog without caching, 0 or more shows
                                // the dialog and caches the uuid; values below -2 do nothing.
                                when {
                                    it.times == -2 -> {
                                        startActivity(
                                            ConInfoActivity::class.java
                                        ) {
                                            Cache.ids.add(uuid)
                                            put(
                                                "id",
                                                uuid
                                            )
                                        }
                                    }
                                    it.times == -1 -> {
                                        lookUserInfo(
                                            it.permission,
                                            uuid,
                                            it.times
                                        )
                                    }
                                    it.times > -1 -> {
                                        lookUserInfo(it.permission, uuid, it.times)
                                        Cache.ids.add(uuid)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is built by newVipDialog from the permission string and shown only when that
     * string is non-null.
     */
    fun lookUserInfo(userInfo: String?, uuid: String, times: Int) {
        userInfo?.let {
            userInfo.newVipDialog(act, times, uuid).show()
        }
    }

    /**
     * Shows a tip dialog while the request runs; on success it removes the row, redraws the whole
     * list and moves lastId to the new last post, so load-more continues after what is shown. If
     * the list becomes empty, lastId keeps its previous value.
     */
    internal fun deleteDynamic(i: Int) {
        act.showTipDialog("删除中")
        onResult(DataRetrofit.deleteDynamic(adapter.data[i].id)) {
            act.hideTipDialog()
            if (it != null) {
                showToast("删除成功")
                adapter.data.remove(adapter.data[i])
                adapter.notifyDataSetChanged()
                if (adapter.data.isNotEmpty()) {
                    lastId = adapter.data.last().id
                }
            }
        }
    }

    override fun lazyLoad() {
        if (canRefresh) {
            canRefresh = false
            srl.autoRefresh()
        }
    }

    /**
     * Triggers srl's refresh, which reaches loadData(true) through the listener set in
     * initListener.
     */
    fun loadData() {
        srl.autoRefresh()
    }

    /**
     * Requests a page of 10 posts after lastId; a refresh clears lastId first so the first page is
     * fetched.
     */
    fun loadData(isRefresh: Boolean) {
        if (isRefresh) lastId = null
        onResult(DataRetrofit.serviceAllList(lastId,uuid,10)) {
            // refResh receives the page, which may be null, together with the refresh flag, srl,
            // rv and the empty-state layout.
            adapter.refResh(it, isRefresh, srl, rv, R.layout.layout_dynamic_empty)
            // The next load-more starts after the last item of this page; a failed or empty page
            // keeps the cursor, so the feed does not start over.
            lastId = it?.lastOrNull()?.id ?: lastId
        }
    }

    /**
     * Keeps the fragment only to open the image preview from it.
     */
    class Adapter(val fragment: Fragment) :
        BaseQuickAdapter<ServiceAllListModel, BaseViewHolder>(R.layout.layout_item_dynamic) {
        override fun convert(helper: BaseViewHolder?, item: ServiceAllListModel?) {
            if (item == null) {
                return
            }
            val ngiv = helper!!.getView<NineGridImageView<Album>>(R.id.ngiv)
            // These are the child ids the fragment's click handler switches on.
            helper.addOnClickListener(R.id.more_iv).addOnClickListener(R.id.count)
                .addOnClickListener(R.id.img)
            // A new NineGridAdapter and image list are built on every bind, so a recycled row does
            // not keep another post's images.
            ngiv.adapter = NineGridAdapter()
            val list = ArrayList<Album>()
            // picture is a comma-separated list of names, each prefixed with the image host;
            // "a.jpg,b.jpg" gives two Album entries, while null or empty leaves the grid empty.
            item.picture?.let {
                if (it.isNotEmpty()) {
                    val split = it.split(",")
                    split.forEach { name ->
                        list.add(Album("http://image.photos.example/$name"))
                    }
                }
            }
            helper.getView<View>(R.id.content).visibility =
                if (item.content.isNullOrEmpty()) View.GONE else View.VISIBLE
            ngiv.setImagesData(list)
            // The preview gets the tapped image's position and this row's full image list.
            ngiv.isFastDoubleClick { _, _, position, _ ->
                fragment.gPreview(position, list)
            }
            // The left icon shows the unliked drawable when isLike is 0 and the liked drawable
            // otherwise.
            helper.getView<TextView>(R.id.count).setCompoundDrawablesWithIntrinsicBounds(
                if (item.isLike == 0) asResDrawable(R.drawable.dynamic_dislike) else
                    asResDrawable(R.drawable.dynamic_like),
                null,
                null,
                null
            )
            val head = helper.getView<ImageView>(R.id.img)
            head.glide1(item.url, 2)
            helper.getView<View>(R.id.real).visibility =
                if (item.isVideoCert == 1) View.VISIBLE else View.GONE
            val timestamp = item.addTime
            val currentTime = System.currentTimeMillis()
            // minutes since the post was added
            val span = (currentTime - timestamp) / 1000 / 60
            // City falls back from the post to the cached user's city and then to a fixed default.
            // Counts above 10000 are shown in units of ten thousand, truncated to two decimals:
            // "12345" gives 123.45, then 123, then "1.23w".
            helper.setText(R.id.content, item.content ?: "").setText(R.id.name, item.nickname)
                .setText(R.id.city, item.cityName ?: Cache.userInfo?.cityName ?: "上海市")
                .setText(
                    R.id.count,
                    if (item.count.toInt() > 10000) ((item.count.toDouble() / 10000 * 100).toInt() / 100.0).toString() + "w" else item.count
                )
                .setText(R.id.age, item.age.toString() + "岁").setText(
                R.id.time,
                when {
                    // Under one minute shows a fixed label, under 60 minutes the minutes, and
                    // under 1440 minutes whole hours, e.g. span 150 gives 2. Only older posts
                    // reach the yesterday check, so a post from late yesterday that is under 24
                    // hours old still shows hours.
                    span < 1 -> {
                        "刚刚"
                    }
                    span < 60 -> {
                        (span).toString() + "分钟前"
                    }
                    span < 1440 -> {
                        (span / 60).toString() + "小时前"
                    }
                    // True when the post's time plus one day falls today, that is, the post was
                    // made yesterday.
                    TimeUtils.isToday(timestamp + TimeConstants.DAY) -> {
                        "昨天"
                    }
                    else -> {
                        // Posts from the current year show only month and day; posts from other
                        // years also show the year.
                        if (TimeUtil.getMonth(Date(item.addTime)) <= 12 && TimeUtil.getDay(
                                Date(
                                    item.addTime
                                )
                            ) <= 31 && TimeUtil.getYear(Date(item.addTime)) == TimeUtil.getYear()
                        ) TimeUtils.millis2String(
                            item.addTime,
                            "MM-dd"
                        ) else TimeUtils.millis2String(item.addTime, "yyyy-MM-dd")
                    }
                }
            )

            helper.getView<TextView>(R.id.age).setCompoundDrawablesWithIntrinsicBounds(
                asResDrawable(if (item.sex == 1) R.drawable.man else R.drawable.woman),
                null,
                null,
                null
            )
            helper.getView<TextView>(R.id.age).background =
                asResDrawable(if (item.sex == 1) R.drawable.man_bg else R.drawable.woman_bg)
            // On the user's own posts the distance view is INVISIBLE rather than GONE, so it keeps
            // its space in the layout.
            if (item.uuid == App.app.userId) {
                helper.getView<View>(R.id.distance).visibility = View.INVISIBLE
            } else {
                helper.getView<View>(R.id.distance).visibility = View.VISIBLE
            }
            // Distances of 1 or less show a within-1km label; larger ones are truncated, e.g. 3.7
            // gives "3km".
            if (item.distance <= 1) {
                helper.setText(R.id.distance, "1km以内")
            } else {
                helper.setText(R.id.distance, "${item.distance.toInt()}km")
            }
            if (item.isVip == 1) {
                helper.getView<View>(R.id.vip).visibility = View.VISIBLE
            } else {
                helper.getView<View>(R.id.vip).visibility = View.GONE
            }
            // Only the current user's own posts show the menu icon, so the delete flow can be
            // reached only for them.
            if (item.uuid == App.app.userId) {
                helper.getView<View>(R.id.more_iv).visibility = View.VISIBLE
            } else {
                helper.getView<View>(R.id.more_iv).visibility = View.GONE
            }
        }
    }
}
