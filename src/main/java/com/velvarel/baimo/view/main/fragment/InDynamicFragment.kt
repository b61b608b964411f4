/*
 * Shows the locally stored PushExtra notices in a pull-to-refresh list. lazyLoad starts one
 * automatic refresh. Each refresh reads all records from LitePal and either hands them to the
 * adapter or shows the empty layout. Adapter renders each record's content together with a
 * relative-time label.
 */
package com.velvarel.baimo.view.main.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.model.PushExtra
import kotlinx.android.synthetic.main.fragment_in_dynamic.*
import org.litepal.LitePal

/**
 * 系统消息fragment
 */
class InDynamicFragment : BaseFragment() {

    private lateinit var adapter: Adapter
    override fun initView() {
        super.initView()
        rv.layoutManager = LinearLayoutManager(act)
        adapter = Adapter()
        rv.adapter = adapter
        // The spinner is closed at once because the LitePal read below is synchronous.
        srl.setOnRefreshListener {
            it.finishRefresh()
            // Reversed, so rows appear in the opposite order to the one findAll returns.
            val list = LitePal.findAll(PushExtra::class.java).reversed()
            if (list.isNullOrEmpty()) {
                adapter.setEmptyView(R.layout.layout_dynamic_empty, rv)
            } else {
                adapter.setNewData(list)
            }
        }

        // All records load in a single read, so paging is switched off.
        srl.setEnableLoadMore(false)
    }

    /**
     * Guards lazyLoad so that autoRefresh runs only on the first call for this instance.
     */
    private var refreshEd = false
    override fun lazyLoad() {
        if (!refreshEd) {
            srl.autoRefresh()
            refreshEd = true
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_in_dynamic

    companion object {
        fun newInstance(): InDynamicFragment {
            return InDynamicFragment()
        }
    }

    class Adapter : BaseQuickAdapter<PushExtra, BaseViewHolder>(R.layout.item_notif) {
        override fun convert(helper: BaseViewHolder?, item: PushExtra?) {
            if (item != null) {
                // Whole minutes elapsed since currentTime, with currentTime read as epoch
                // milliseconds.
                val time = (System.currentTimeMillis() - item.currentTime) / 1000 / 60
                // Months count as 30 days and years as 12 such months. For example, 3000 minutes
                // is 50 hours, or 2 days, giving 2天前; 100000 minutes is 69 days, giving 2月前.
                val text = when {
                    time < 5 -> "刚刚"
                    time < 60 -> "${time}分钟前"
                    time < 1440 -> "${time / 60}小时前"
                    (time / 60) / 24 / 30 < 1 -> "${(time / 60) / 24}天前"
                    (time / 60) / 24 / 30 < 12 -> "${(time / 60) / 24 / 30}月前"
                    else -> "${(time / 60) / 24 / 30 / 12}年前"
                }
                // helper is asserted non-null; only non-null items reach this call.
                helper!!.setText(R.id.content, item.content)
                        .setText(R.id.time, text)
            }
        }
    }
}
