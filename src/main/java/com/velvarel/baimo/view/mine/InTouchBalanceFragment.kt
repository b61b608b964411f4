/*
 * Shows a paged list of income records in a pull-to-refresh RecyclerView. initView creates the
 * adapter and routes pull-down and pull-up to loadData, which fetches pages from
 * DataRetrofit.listIncome using the addTime of the last loaded row as a cursor. lazyLoad starts
 * the first refresh, and TouchBalanceAdapter turns each record into a row. The adapter is
 * lateinit, so initView must run before lazyLoad or any load.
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
import com.velvarel.network.model.TouchBalance
import com.velvarel.network.network.DataRetrofit
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class InTouchBalanceFragment : BaseFragment() {
    private lateinit var adapter: TouchBalanceAdapter
    private var time: Long? = null
    /**
     * Stays true until the first onResult callback runs, so lazyLoad triggers an automatic refresh
     * only while no response has arrived yet.
     */
    private var refrsh = true
    override fun initView() {
        super.initView()
        getView()!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(act)
        adapter = TouchBalanceAdapter()
        getView()!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter

        // Pull-down restarts from the first page and replaces the list; pull-up continues from the
        // cursor held in time.
        getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnRefreshListener { loadData(true) }
        getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).setOnLoadMoreListener { loadData(false) }

    }

    fun loadData(isRefresh: Boolean) {
        // time is the addTime of the last row loaded, null for the first page, and a failed or
        // empty page keeps it; the page size is fixed at 10.
        if (isRefresh) time = null
        onResult(DataRetrofit.listIncome(time, 10)) { list: List<TouchBalance>? ->
            refrsh = false
            // Example: if a page's last row has addTime 5000, the next load-more calls
            // listIncome(5000, 10), and a refresh resets the cursor to null first.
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

    override fun lazyLoad() {
        if (refrsh) {
            // autoRefresh fires the refresh listener set in initView, which runs loadData(true).
            getView()!!.findViewById<SmartRefreshLayout>(R.id.srl).autoRefresh()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_in_detailed
    }

    companion object {
        fun newInstance(): InTouchBalanceFragment {
            return InTouchBalanceFragment()
        }
    }

    class TouchBalanceAdapter :
        BaseQuickAdapter<TouchBalance, BaseViewHolder>(R.layout.item_in_detailed) {
        override fun convert(helper: BaseViewHolder?, item: TouchBalance?) {
            item?.let {
                // Every row is labelled as income, with a plus sign before realMoney and addTime
                // formatted by TimeUtils' default pattern.
                helper!!.setText(R.id.type, "收入")
                    .setText(R.id.money, "+${item.realMoney}")
                    .setText(R.id.time, TimeUtils.millis2String(item.addTime))
                    .setText(
                        R.id.from, when (item.type) {
                            // Types 1, 2 and 3 map to fixed source labels; any other type leaves
                            // the source text empty.
                            1 -> "支付聊天"
                            2 -> "支付联系方式"
                            3 -> "相册支付"
                            else -> ""
                        }
                    )
                helper.getView<TextView>(R.id.type).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.income_detailed_img.asResDrawable(), null, null, null
                )
            }
        }

    }
}
