/*
 * Shows a paged list of withdrawal records in a pull-to-refresh RecyclerView, fed by
 * DataRetrofit.listTransfer. initView must run first because it creates the lateinit adapter and
 * routes refresh and load-more to loadData. loadData pages with the addTime of the last row as a
 * cursor. lazyLoad auto-refreshes only until a first response arrives, and UserTransferVoAdapter
 * renders each record as a negative amount.
 */
package com.velvarel.baimo.view.mine

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.refResh
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.network.model.UserTransferVo
import com.velvarel.network.network.DataRetrofit
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class InUserTransferVoFragment : BaseFragment() {
    private lateinit var adapter: UserTransferVoAdapter
    override fun getLayoutId(): Int = R.layout.fragment_in_detailed
    private var time: Long? = null
    /**
     * Cleared in the loadData callback, so later lazyLoad calls no longer start an automatic
     * refresh once any page has been received.
     */
    private var refrsh = true
    override fun initView() {
        super.initView()
        getView()!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(act)
        adapter = UserTransferVoAdapter()
        getView()!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter
        // Refresh resets the cursor and replaces the list; load-more appends the page after the
        // current cursor.
        getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener { loadData(true) }
        getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener { loadData(false) }
    }

    override fun lazyLoad() {
        if (refrsh) {
            getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).autoRefresh()
        }
    }

    companion object {
        fun newInstance(): InUserTransferVoFragment = InUserTransferVoFragment()
    }

    private fun loadData(isRefresh: Boolean) {
        // The page size is fixed at 10, and time is the addTime of the last row loaded, null for
        // the first page; a failed or empty page keeps it.
        if (isRefresh) time = null
        onResult(DataRetrofit.listTransfer(time, 10)) { list: List<UserTransferVo>? ->
            refrsh = false
            // Example: a page whose last row has addTime 8000 makes the next load-more call
            // listTransfer(8000, 10).
            time = list?.lastOrNull()?.addTime ?: time
            adapter.refResh(
                list,
                isRefresh,
                getView()!!.findViewById<SmartRefreshLayout>(R.id.srl),
                getView()!!.findViewById<RecyclerView>(R.id.rv),
                R.layout.layout_dynamic_empty
            )
        }
    }

    class UserTransferVoAdapter :
        BaseQuickAdapter<UserTransferVo, BaseViewHolder>(R.layout.item_in_detailed) {
        override fun convert(helper: BaseViewHolder?, item: UserTransferVo?) {
            item?.let {
                // Rows carry a minus sign before realMoney, and this adapter sets no source text,
                // unlike the income list that shares item_in_detailed.
                helper!!.setText(R.id.type, "提现")
                    .setText(R.id.money, "-${item.realMoney}")
                    .setText(R.id.time, TimeUtils.millis2String(item.addTime))
                // The withdrawal icon is drawn at the left of the type label, at its intrinsic
                // size.
                helper.getView<TextView>(R.id.type).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.propose_detailed_img.asResDrawable(), null, null, null
                )
            }
        }

    }
}
