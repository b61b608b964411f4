/*
 * Shows category pages in a pager under a sliding tab bar: a fixed first entry plus skill types
 * fetched by DataRetrofit.typeList, with each page an InMainFragment. initView must run first,
 * since it builds the tab bar, adds the first page and attaches the adapter that lazyLoad later
 * notifies. lazyLoad appends to the titles and fragments lists, which the adapter reads directly.
 * A NeedRefresh event re-runs lazyLoad, and it only fetches while nothing has loaded and the guard
 * allows.
 */
package com.velvarel.baimo.view.main.fragment

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.callenia.utils.utils.asResColor
import com.flyco.tablayout.SlidingTabLayout
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.network.model.TypeModel
import com.velvarel.network.network.DataRetrofit
import kotlinx.android.synthetic.main.fragment_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainFragment : BaseFragment() {
    companion object {
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }

    /**
     * Index 0 is a fixed entry that is always present; loaded types are appended after it, so
     * titles and fragments must stay index-aligned for the adapter.
     */
    val titles = arrayListOf(TypeModel().apply {
        id = -1
        name = "认证"
    })

    private lateinit var tab: SlidingTabLayout
    /**
     * Cleared before a request and reset only on a null or empty result, so a failed fetch can be
     * retried but a loaded list is never fetched twice.
     */
    private var canRefresh = true
    private val fragments = ArrayList<Fragment>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_main
    }

    override fun lazyLoad() {
        // A size of 1 means only the fixed entry is present, so nothing has loaded yet.
        if (titles.size <= 1 && canRefresh) {
            canRefresh = false
            DataRetrofit.typeList("skill")
                .onResult { list ->
                    if (list.isNullOrEmpty()) canRefresh = true
                    if (list != null) {
                        titles.addAll(list)
                        for (model in list) {
                            fragments.add(InMainFragment.newInstance(model.id, model.name))
                        }
                        // Needs the adapter attached in initView; it sees the new items because it
                        // holds these same lists.
                        vp.adapter!!.notifyDataSetChanged()
                        tab.notifyDataSetChanged()
                        // Tabs get equal widths only at exactly six tabs, e.g. the fixed entry
                        // plus five loaded types.
                        tab.setTabSpaceEqual(tab.tabCount == 6)
                        // The first page is still current, so its title regains the selected size
                        // after the tab rebuild.
                        tab.getTitleView(0).textSize = 18f
                    }
                }
        }
    }

    override fun initView() {
        super.initView()
        tab = LayoutInflater.from(context).inflate(R.layout.tab_layout, null, false) as SlidingTabLayout
        top.addView(tab)
        top.setBackgroundColor(R.color.white.asResColor())

        fragments.add(InMainFragment.newInstance(titles[0].id, titles[0].name))            //认证
        vp.offscreenPageLimit = 6
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The selected title gets 18sp and all others get 15sp.
                for (x in titles.indices) {
                    if (x == position) tab.getTitleView(x).textSize = 18f
                    else tab.getTitleView(x).textSize = 15f
                }
            }
        })
        vp.adapter = FragmentAdapter(titles, fragments, childFragmentManager)
        tab.setViewPager(vp)
        tab.getTitleView(0).textSize = 18f

        EventBus.getDefault().register(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun needRefresh(need: InMainFragment.NeedRefresh) {
        lazyLoad()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * getCount comes from fragments, so titles must be at least as long for getPageTitle to index
     * it.
     */
    class FragmentAdapter(
        private val titles: List<TypeModel>,
        private val fragments: List<Fragment>,
        childFragmentManager: FragmentManager
    ) : FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position].name
        }
    }
}
