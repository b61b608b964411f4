/*
 * Shows a two-column grid of home list entries that pages from the server through a distance and
 * uid cursor, with pull-to-refresh and load-more driven by the SmartRefreshLayout. Each pull or
 * scroll calls loadData, which requests a page of ten, hands it to the adapter and then rebuilds
 * the adapter data without repeated ids. Tapping an entry either opens ConInfoActivity at once for
 * an id already in Cache.ids, or asks canWatchUserTimes first and then opens the screen or shows a
 * dialog. The nested Adapter draws each card and picks its skill badge by matching the fragment's
 * title.
 */
package com.velvarel.baimo.view.main.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.isFastDoubleClick
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.put
import com.callenia.utils.utils.refResh
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.newVipDialog
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.network.model.HomeList
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus

class InMainFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_in_main
    private var title: String = ""
    /**
     * Passed as the last argument of homeList; null when the fragment was created with index -1.
     */
    private var index: Int? = 0
    /**
     * Paging cursor taken from the last row of the previous response; both fields null means the
     * next request is for the first page.
     */
    private var lastDistance: Double? = null
    private var lastUid: Int? = null

    companion object {
        fun newInstance(index: Int, title: String): InMainFragment {
            val fragment = InMainFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            bundle.putString("title", title)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Marker event with no fields, posted on the default EventBus at the start of every
     * pull-to-refresh.
     */
    class NeedRefresh

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 for a missing key, so this branch is taken only when there is no
        // arguments bundle at all.
        if (arguments?.getInt("index") == null) {
            index = 0
        } else {
            if (arguments?.getInt("index") == -1) {
                index = null
            } else {
                index = arguments?.getInt("index")
            }
        }

        title = arguments?.getString("title") ?: ""
    }

    override fun initView() {
        super.initView()
        view!!.findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(act, 2)
        adapter = Adapter(act, title)
        view!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.rv)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Even positions form the left column and odd ones the right, so each card
                    // gets 8 on its outer side and 4 on its inner side; positions 0 and 1 end up
                    // with 4 + 4 = 8 between them, matching the outer margins.
                    if (parent.getChildAdapterPosition(view) % 2 == 0) {
                        outRect.left = 8.toPx(act)
                        outRect.right = 4.toPx(act)
                    } else {
                        outRect.right = 8.toPx(act)
                        outRect.left = 4.toPx(act)
                    }
                    outRect.bottom = 8.toPx(act)
                }
            })
    }

    private var refresh = true

    override fun lazyLoad() {
        // Auto-refresh runs only when the list is empty, so returning to a tab that already shows
        // data does not reload it.
        if (refresh) {
            if (adapter.data.isEmpty()) {
                view!!.findViewById<SmartRefreshLayout>(R.id.srl).autoRefresh()
            }
        }
    }

    override fun initListener() {
        super.initListener()
        view!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener {
            loadData(true)
        }

        view!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener {
            loadData(false)
        }
        adapter.isFastDoubleClick { _, view, i ->
            val id = adapter.data[i].id
            // An id already in Cache.ids opens the detail screen straight away, without asking the
            // server.
            if (Cache.ids.isNotEmpty() && Cache.ids.contains(id)) {
                startActivity(ConInfoActivity::class.java) {
                    put("id", id)
                }
            } else {
                // The tapped card stays unclickable until the response arrives, so repeated taps
                // cannot send more requests.
                view.isClickable = false
                DataRetrofit.canWatchUserTimes(id)
                    .onResult {
                        view.isClickable = true
                        it?.let {
                            // A times value of -2 opens the screen and caches the id, -1 shows the
                            // dialog without caching, and 0 or more shows the dialog and caches
                            // the id so the next tap opens directly; values below -2 match no
                            // branch and do nothing.
                            if (it.times == -2) {
                                startActivity(ConInfoActivity::class.java) {
                                    Cache.ids.add(id)
                                    put("id", id)
                                }
                            } else if (it.times == -1) {
                                lookUserInfo(it.permission, id, it.times)
                            } else if (it.times > -1) {
                                lookUserInfo(it.permission, id, it.times)
                                Cache.ids.add(id)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Draws one card per HomeList; the title decides which of the item's skills becomes the badge.
     */
    class Adapter(val context: Context, private val title: String?) :
        BaseQuickAdapter<HomeList, BaseViewHolder>(R.layout.layout_item_in_main) {
        override fun convert(helper: BaseViewHolder?, item: HomeList?) {
            helper!!.getView<QMUILinearLayout>(R.id.home_con_lin)
                .setRadiusAndShadow(
                    8.toPx(context),
                    2.toPx(context),
                    1.0f
                )
            item?.let {
                helper.setText(
                    R.id.distance,
                    if (it.distance < 1) {
                        "1km以内"
                    } else {
                        "${it.distance.toInt()}km"
                    }
                )
                    .setText(R.id.nickname, it.nickname)
                    .setText(R.id.age, "${it.age}岁")
                    .setText(R.id.attentionNum, it.attentionNum)

                val age = helper.getView<TextView>(R.id.age)
                val homeImg = helper.getView<ImageView>(R.id.home_img)

                homeImg.glide1(it.url)

                // A sex value of 1 selects the man background and icon; any other value selects
                // the woman ones.
                age.background =
                    (if (it.sex == 1) R.drawable.man_bg else R.drawable.woman_bg).asResDrawable()
                age.setCompoundDrawablesWithIntrinsicBounds(
                    (if (it.sex == 1) R.drawable.man else R.drawable.woman).asResDrawable(),
                    null,
                    null,
                    null
                )

                val img = helper.getView<ImageView>(R.id.start_drawable)
                val lin = helper.getView<LinearLayout>(R.id.bg_lin)

                // For the tab labelled 认证 the first skill is always used; an empty skills list
                // makes first() throw here, outside the try below.
                if (title == "认证") {
                    it.skillIds = it.skills.first().name
                    helper.setText(R.id.skillIds, it.skillIds)
                    val drawable = GradientDrawable()
                    drawable.cornerRadius = 11.toPx(context).toFloat()
                    drawable.setColor(Color.parseColor(it.skills.first().color))
                    img.glide1(it.skills.first().url)
                    lin.background = drawable
                } else {
                    // Only the first skill whose name equals the title is drawn; if parseColor
                    // rejects a color string, the exception is caught and the loop moves on to the
                    // next skill.
                    it.skills.forEach { skill ->
                        try {
                            if (skill.name == title) {
                                it.skillIds = title
                                helper.setText(R.id.skillIds, it.skillIds)
                                val drawable = GradientDrawable()
                                drawable.cornerRadius = 11.toPx(context).toFloat()
                                drawable.setColor(
                                    Color.parseColor(skill.color)
                                )

                                // Carriage returns and line feeds are removed from the URL before
                                // loading, and the cleaned value is written back into the skill.
                                if (skill.url.contains(Regex("\r|\n"))) {
                                    skill.url = skill.url.replace(Regex("\r|\n"), "")
                                }
                                logE(skill.url)
                                img.glide1(skill.url)
                                lin.background = drawable
                                // The forEach lambda is inlined, so this return leaves convert
                                // itself and skips any later matching skills.
                                return
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    private lateinit var adapter: Adapter
    /**
     * The dialog is shown only when the permission string is non-null, and it receives the
     * remaining times and the tapped id.
     */
    fun lookUserInfo(userInfo: String?, uuid: String, times: Int) {
        userInfo?.let {
            userInfo.newVipDialog(
                act,
                times,
                uuid
            ).show()
        }
    }

    private fun loadData(isRefresh: Boolean) {
        if (isRefresh) {
            lastDistance = null
            lastUid = null
            // MainFragment retries the skill tabs on a pull if they have not loaded yet.
            EventBus.getDefault().post(NeedRefresh())
        }
        // Requests ten rows starting after the cursor, with the tab index as the filter.
        DataRetrofit.homeList(lastDistance, lastUid, 10, index)
            .onResult {
                // The raw page goes to refResh together with the refresh flag, the refresh layout,
                // the list and an empty-state layout.
                adapter.refResh(
                    it,
                    isRefresh,
                    view!!.findViewById(R.id.srl),
                    view!!.findViewById(R.id.rv),
                    R.layout.layout_dynamic_empty
                )
                // Keep only the first entry for each id
                val set = HashSet<Any?>()

                // HashSet.add returns false for an id it has already seen, so ids [5, 7, 5] become
                // [5, 7]; setNewData then replaces the adapter's whole list with this result.
                val list = ArrayList<HomeList>()
                for (row in adapter.data) {
                    if (set.add(row.id)) {
                        list.add(row)
                    }
                }
                adapter.setNewData(list)
                // The next page's cursor comes from the last row of the server response, not from
                // the deduplicated list; a failed or empty page keeps the cursor.
                lastDistance = it?.lastOrNull()?.sqlDistance ?: lastDistance
                lastUid = it?.lastOrNull()?.uid ?: lastUid
            }
    }
}
