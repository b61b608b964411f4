/*
 * Shows the user's wallet balance and handles withdrawing to and binding an Alipay account.
 * onCreate sets up the top bar, wires the listeners and calls getData. getData loads the wallet
 * info, stores the ratio in proportion, the account in zfbAccount and the whole record in info,
 * and fills the labels. The withdraw button checks zfbAccount first, then builds a propose dialog
 * from info.discount; confirming it calls proposeMoney, which sends the scaled and raw amounts to
 * transfer. Binding goes through a reused bindZfb dialog into bindZfb, and a
 * ProposeMoneyActivity.Complete event reloads the data.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.retain2
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.MyDialog
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.model.WalletInfo
import com.velvarel.network.network.DataRetrofit
import kotlinx.android.synthetic.main.activity_wallet.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletActivity : BaseActivity() {
    /**
     * Set only after a load returns data; the withdraw click dereferences it with !!, so it relies
     * on a completed load.
     */
    var info:WalletInfo?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lin.setRadiusAndShadow(10.toPx(this), 5.toPx(this), 1f)
        top.addLeftBackImageButton().setOnClickListener { finish() }
        top.setTitle(R.string.my_wallet)
        val detailButton = top.addRightTextButton("明细", R.id.rightButton)
        detailButton.setTextColor(R.color.color_7661D5.asResColor())
        detailButton.setOnClickListener { startActivity(this, DetailedActivity::class.java) }
        initListener()
        getData()
        EventBus.getDefault().register(this)
    }

    private fun getData() {
        showTipDialog()
        DataRetrofit.indexInfo().onResult { b->hideTipDialog()
            b?.let {
            // The literal text "null" from the server is treated as no account, so the withdraw
            // check sees such a user as unbound.
            zfbAccount=if(it.aliAccount=="null") null else it.aliAccount
            // After this block discount no longer holds the ratio but the withdrawable amount:
            // money 100 and discount "0.9" store proportion 0.9 and replace discount with the
            // retain2 of 90.0.
            it.discount?.let { discount ->
                proportion=discount.toDouble()
                it.discount = (it.money * discount.toDouble()).retain2().toString()
            }
                price.text = it.discount
            money.text=it.money.toString()+"元"
            info=it
                // Uses the same "null" text rule as zfbAccount, so the label and the withdraw
                // check agree.
                if(it.aliAccount!=null&&it.aliAccount!="null"){
                    bind_zfb.text=it.aliAccount+" >"
                }else{
                    bind_zfb.text="绑定支付宝账号 >"
                }
            }
        }
    }

    /**
     * Reloads on the main thread when ProposeMoneyActivity.Complete is posted, so the balance
     * refreshes after a withdrawal; registration lasts from onCreate to onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun  infoo(info: ProposeMoneyActivity.Complete){
        getData()
    }

    override fun initListener() {
        super.initListener()
        bind_zfb.setOnClickListener {
            // Builds the binding dialog on first use and reuses it afterwards, so typed text stays
            // between openings.
            bindZfb?:bindzfb().run { bindZfb=this }
            bindZfb?.show()
        }
        bt.setOnClickListener {
            if(zfbAccount.isNullOrEmpty()){
                showChoiseAlertDialog("无法提现","提现需绑定支付宝账号，是否去绑定?","确定","取消"){
                    bindZfb?:bindzfb().run { bindZfb=this }
                    bindZfb?.show()
                }
            }else{
                info!!.discount.run {
                    if(isNullOrEmpty()){
                        showToast("没有可提现金额")
                    }else{
                        // The dialog is built from the amount of the latest load.
                        propose=propose(info!!.discount!!.toDouble())
                        propose?.show()
                    }
                }
            }
        }
    }
    var propose:MyDialog?=null
    /**
     * Stays 0.0 until a load returns a discount; proposeMoney multiplies the entered amount by it.
     */
    private var proportion=0.0
    var zfbAccount:String?=null
    fun propose(d:Double):MyDialog{
        val dialog=MyDialog(this)
        val view=LayoutInflater.from(this).inflate(R.layout.dialog_propose_money,null,false).apply {
            findViewById<TextView>(R.id.money_num).text=d.toString()
            val text=findViewById<EditText>(R.id.zfb_edit_money)
            findViewById<Button>(R.id.bind_bt).setOnClickListener {
                (text.getTxt().toDoubleOrNull()?:0.0).retain2().apply {
                    // Rejects an entered amount below 1, or none, whatever the available amount.
                    if(this<1.0){
                        showToast("最小提现不许大于1元")
                    }else{
                        dialog.dismiss()
                        proposeMoney(this)
                    }
                }
            }
            findViewById<ImageView>(R.id.close).setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(view,249)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun proposeMoney(d: Double){
        showTipDialog()
        // The first argument is the amount scaled by proportion, the second the entered amount:
        // with proportion 0.9 and 50 entered, the retain2 of 45.0 and 50.0 are sent. Only a
        // non-null result shows the toast and opens ProposeMoneyActivity.
        DataRetrofit.transfer((proportion*d).retain2(),d).onResult { b->hideTipDialog();b?.let {
            showToast("提现成功")
            startActivity(this, ProposeMoneyActivity::class.java)
        } }
    }

    var bindZfb:MyDialog?=null
    fun bindzfb():MyDialog{
        val dialog=MyDialog(this)
        val view=LayoutInflater.from(this).inflate(R.layout.dialog_bind_zfb,null,false).apply {
            findViewById<Button>(R.id.bind_bt).setOnClickListener {
                val account=findViewById<EditText>(R.id.zfb_edit_account).getTxt()
                val name=findViewById<EditText>(R.id.zfb_edit_name).getTxt()
                dialog.dismiss()
                // The dialog closes before validation, so an empty field shows its toast with the
                // dialog already gone.
                bindZfb(account,name)
            }
            findViewById<ImageView>(R.id.close).setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(view,249)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    fun bindZfb(account:String,name:String){
        if(account.isNullOrEmpty()){ showToast("账号不能为空");return }
        if(name.isNullOrEmpty()){ showToast("姓名不能为空");return }
        showTipDialog()
        DataRetrofit.bindAli(account,name).onResult { b->hideTipDialog();b?.let {
            // Updates the local account and label directly, without reloading; the label then
            // lacks the " >" suffix that getData adds.
            zfbAccount=account
            bind_zfb.text=zfbAccount
            showToast("绑定成功")
        } }
    }

    override fun getContextViewId() = R.layout.activity_wallet

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
