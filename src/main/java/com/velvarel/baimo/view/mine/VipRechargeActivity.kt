/*
 * Shows the VIP purchase screen: membership plans load into a horizontal list where one plan is
 * highlighted, and the chosen plan is then ordered and paid for through Alipay. getData fills the
 * list, and clicks update the adapter's po index, which both the highlight and showSheet read.
 * Payment runs on a worker thread and reports back through myHandler, which either marks the
 * cached user as VIP and closes the screen or shows a failure dialog.
 */
package com.velvarel.baimo.view.mine

import android.annotation.SuppressLint
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.isFastDoubleClick
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.createSheet
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.model.ServiceList
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import kotlinx.android.synthetic.main.activity_vip_recharge.*

class VipRechargeActivity : BaseActivity() {
    private lateinit var adapter: Adapter
    var tipDialog: QMUITipDialog? = null

    // 200: payment succeeded, 401: payment failed
    @SuppressLint("HandlerLeak")
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 200) {
                // The !! throws if Cache.userInfo is null.
                Cache.userInfo!!.isVip=1
                showToast("支付成功")
                finish()
            } else if (msg.what == 401) {
                showPayState(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        equity.setRadiusAndShadow(5.toPx(this), 0, 1F)
        xufei.setRadiusAndShadow(5.toPx(this), 0, 1F)
        // initView must run before initListener, because the listeners use the lateinit adapter
        // that initView creates.
        initView()
        initListener()
        getData()
    }

    override fun getContextViewId() = R.layout.activity_vip_recharge

    private fun getData() {
        // The first response must hold at least one element, since it[0] throws on an empty list;
        // its memberSocialNumber only feeds the label, and the second request's result goes to
        // loadService.
        DataRetrofit.membertypeServiceList().flatMap {
            tv.text=R.string.jskcsjfs.asResString()+"("+it[0].memberSocialNumber+"次)"
            DataRetrofit.membertype()
        }.onResult{
            loadService.showWithConvertor(it)
        }
    }

    override fun initView() {
        super.initView()
        top.addLeftBackImageButton().setOnClickListener { finish() }
        top.setTitle(R.string.vip)
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        adapter = Adapter()
        rv.adapter = adapter
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View,
                parent: RecyclerView, state: RecyclerView.State
            ) {
                // Every item gets a left gap of 15 passed through toPx, and only the last item
                // also gets a right gap, so both ends of the row get equal margins.
                outRect.left = 15.toPx(this@VipRechargeActivity)
                if (parent.getChildAdapterPosition(view) == adapter.data.size - 1)
                    outRect.right = 15.toPx(this@VipRechargeActivity)
            }
        })
        // The first lambda re-runs getData and the second puts the received plan list into the
        // adapter.
        lin.replaceView<List<ServiceList>>({
            getData()
        }) {
            adapter.setNewData(it)
        }
    }


    class Adapter : BaseQuickAdapter<ServiceList, BaseViewHolder>(R.layout.item_vip) {
        /**
         * Index of the selected plan; it starts at 0, so the first plan is highlighted before any
         * click.
         */
        var po=0
        override fun convert(helper: BaseViewHolder?, item: ServiceList?) {
            item?.run {
                // the discounted price is truncated to two decimals
                helper!!.setText(R.id.after_rmb, if(discount>=1) price.toString() else (((item.price*item.discount)*100).toInt()/100.0).toString())
                        .setText(R.id.name, name)
                        .setText(R.id.before_rbm, if(discount>=1) price.toString() else price.toString())
                        .setText(R.id.top, if(discount>=1) "会员" else ((item.discount*10).toString()+"折"))

                val before_rbm = helper.getView<TextView>(R.id.before_rbm)
                val rbm = helper.getView<TextView>(R.id.rbm)
                before_rbm.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                rbm.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                if (discount>=1){
                    before_rbm.visibility=View.GONE
                    rbm.visibility=View.GONE
                }else{
                    before_rbm.visibility=View.VISIBLE
                    rbm.visibility=View.VISIBLE
                }
            }
            // Only the item whose position equals po gets the selected background; every other
            // item is reset, because views are recycled.
            if (po == helper!!.adapterPosition)
                helper.getView<View>(R.id.item_vip).background = R.drawable.shape_vip_item_select.asResDrawable()
            else
                helper.getView<View>(R.id.item_vip).background = R.drawable.shape_vip_item_unselect.asResDrawable()

        }

    }


    override fun initListener() {
        super.initListener()
        adapter.isFastDoubleClick { _, _, position: Int ->
            adapter.po = position
            // The whole list is redrawn so the old selection loses its highlight.
            adapter.notifyDataSetChanged()

        }
        sure.isFastDoubleClick {

           showSheet()
        }
    }
    private fun showSheet() {
        // The same truncation as the list label, so the amount sent with the order matches the
        // displayed discounted price.
        val price=((adapter.data[adapter.po].price*adapter.data[adapter.po].discount)*100).toInt()/100.0
        createSheet(this, price, "开通会员") { type ->
            showTipDialog()
            // The tip dialog is shown before the order request and hidden once the pay request
            // returns; a null pay result leaves the user on this screen with no further step.
            DataRetrofit.orderVip( adapter.data[adapter.po].id.toString(),"0",price.toString()
            ).flatMap {
                DataRetrofit.pay(it.orderNo, type)
            }.onResult {
                hideTipDialog()
                if (it != null) {
                    wakezfb(it.payOrder)
                }
            }
        }.show()
    }
    // Runs the Alipay payment off the main thread and reports the result through myHandler
    fun wakezfb(orderno: String) {
        Thread(Runnable {
            // payV2 blocks until the payment finishes. Only a resultStatus of "9000" counts as
            // success; any other value, including a missing one, sends 401.
            PayTask(this).payV2(orderno, true)["resultStatus"].apply {
                if (this == "9000") {
                    myHandler.sendEmptyMessage(200)
                } else {
                    myHandler.sendEmptyMessage(401)
                }
            }
        }).start()
    }
    fun showPayState(state: Boolean) {
        // The dialog is built once and then reused, so repeated failures update the same view.
        tipDialog = tipDialog ?: QMUITipDialog.CustomBuilder(this)
                .setContent(R.layout.dialot_pay_state)
                .create()
        tipDialog!!.findViewById<ImageView>(R.id.pay_state_img)!!
                .glide(if (state) R.drawable.pay_success else R.drawable.pay_fail)
        tipDialog!!.findViewById<TextView>(R.id.pay_text)!!.text = if (state) "支付成功" else "支付失败"
        tipDialog!!.show()
        // It auto-dismisses after 1500 ms; the isShowing check skips dismissing a dialog that is
        // already closed.
        rv.postDelayed({
            if (tipDialog!!.isShowing) {
                tipDialog!!.dismiss()
            }
        }, 1500)
    }
}
