/*
 * Shows another user's height, weight, dating city, dating programs and expected types, and
 * reveals their QQ and WeChat accounts, which can sit behind a free, gated or paid unlock. The
 * host calls info(), which fills the profile fields and fetches the accounts. Tapping an empty
 * account field runs unlockSocial: it loads common info, prepares the VIP dialog from the VIP,
 * video-certification and permission values, then asks the server to unlock by id. A null unlock
 * result fetches the accounts at once; otherwise the dialog offers a paid view that leads through
 * showSheet, an order, a payment request and Alipay, back to an account refetch through myHandler.
 * The id from arguments and the lazily built vipDialog and sheet are shared across these steps.
 */
package com.velvarel.baimo.view.coninfo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseFragment
import com.velvarel.baimo.common.VipDialog1
import com.velvarel.baimo.utils.createSheet
import com.velvarel.baimo.view.mine.AuthenticationActivity
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.velvarel.network.model.UserInfo
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class ConDetailsFragment : BaseFragment() {
    companion object {
        /**
         * The id is stored under the "id" key that onCreate reads back.
         */
        fun newInstance(id: String?) = ConDetailsFragment().apply {
            arguments = Bundle().apply { putString("id", id) }
        }
    }

    /**
     * Built on the first showSheet call with that call's price and then reused, so if the first
     * price was 10, later calls show the same sheet priced at 10.
     */
    private var sheet: QMUIBottomSheet? = null
    /**
     * Created on the first unlock attempt and reused, so each later attempt reconfigures the same
     * dialog instead of making a new one.
     */
    var vipDialog: VipDialog1? = null
    private var id: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes an empty string, which is still passed to every network call
        // that takes the id.
        id = arguments?.getString("id") ?: ""
    }

    override fun getLayoutId(): Int = R.layout.fragment_con_details

    override fun lazyLoad() {

    }

    /**
     * Must run after the view exists, because requireView throws before that; the account fetch it
     * starts also hides the tip dialog.
     */
    fun info(info: UserInfo) {
        requireView().findViewById<TextView>(R.id.height).text =
            "${info.height}cm"
        requireView().findViewById<TextView>(R.id.weight).text = "${info.weight}kg"
        requireView().findViewById<TextView>(R.id.datingCity).text = info.datingCity
        requireView().findViewById<TextView>(R.id.datingProgramIds).text =
            info.datingProgramIds
        requireView().findViewById<TextView>(R.id.expectedTypeIds).text =
            info.expectedTypeIds
        getThirdParty()
    }

    override fun initListener() {
        super.initListener()
        // An empty field means the account is not revealed yet and starts an unlock; a filled
        // field copies the account to the clipboard instead.
        requireView().findViewById<TextView>(R.id.qq).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.qq).text.isEmpty()) {
                unlockSocial(requireView().findViewById<TextView>(R.id.qq).getTxt())
            } else {
                val clipboard =
                    App.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                // 将文本内容放到系统剪贴板里。
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText(
                        "Label",
                        requireView().findViewById<TextView>(R.id.qq).text
                    )
                )
                showToast("复制成功")
            }
        }

        requireView().findViewById<TextView>(R.id.wx).setOnClickListener {
            if (requireView().findViewById<TextView>(R.id.wx).text.isEmpty()) {
                unlockSocial(requireView().findViewById<TextView>(R.id.wx).getTxt())
            } else {
                val clipboard = App.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                // 将文本内容放到系统剪贴板里。
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText(
                        "Label",
                        requireView().findViewById<TextView>(R.id.wx).text
                    )
                )
                showToast("复制成功")
            }
        }
    }

    private fun unlockSocial(tx: String) {
        // Continues only when the passed text is empty.
        if (tx.isNotEmpty()) return
        // The tip dialog is hidden later, by getThirdParty on the free path or in the paid branch
        // below.
        act.showTipDialog()
        DataRetrofit.commonInfo()
            .flatMap {
                // The dialog is configured inside flatMap, before the unlock request, so it is
                // ready when the result arrives.
                vipDialog = vipDialog ?: VipDialog1(act).setTopText("查看社交账号")
                // VIP or video-certified users get the message that today's free views are used
                // up; permission "1" picks the VIP artwork and any other value the
                // video-certification artwork.
                if (it.isVip == 1 || it.isVideoCert == 1) {
                    vipDialog?.setContent("你今天免费查看用户社交账号的机会已经用完了喔!")
                    vipDialog?.setTopBg(
                        if (it.permission == "1") R.drawable.dialog_vip_nomore else
                            R.drawable.dialog_videocert_nomore
                    )
                } else {
                    //进行权限判断
                    when (it.permission) {
                        "2" -> {
                            vipDialog?.setTop("视频认证 立即查看") {
                                startActivity(AuthenticationActivity::class.java)
                            }
                            vipDialog?.setBottomText("视频认证成功后可以立即查看用户的社交信息喔!")
                        }
                        else -> {
                            vipDialog?.setTop("开通会员 立即查看") {
                                startActivity(VipRechargeActivity::class.java)
                            }
                            vipDialog?.setBottomText("成为会员后可以立即查看用户的社交信息喔!")
                        }
                    }
                    vipDialog?.setTopBg(if (it.permission == "1") R.drawable.dialog_vip_bg else
                        R.drawable.dialog_videocert_bg)
                }
                DataRetrofit.unlockSocial(id)
            }.onResult {
                // A null result is handled as a free view, so the accounts are fetched straight
                // away.
                if (it == null) {
                    //免费查看
                    getThirdParty()
                } else {
                    act.hideTipDialog()
                    //付费查看
                    vipDialog?.setBottom("付费查看（${it.price.toInt()}元/次）") {
                        //显示支付弹框
                        showSheet(it.price)
                    }
                    vipDialog?.show()
                }
            }
    }

    private fun getThirdParty() {
        // Entries of type 1 fill the QQ field and type 2 the WeChat field, and other types are
        // skipped; an empty list shows a toast, and a null result only hides the tip dialog.
        DataRetrofit.thirdParty(id)
            .onResult {
                act.hideTipDialog()
                it?.let {
                    if (it.isEmpty()) showToast("没有账号信息") else {
                        it.forEach {
                            when (it.type) {
                                1 -> requireView().findViewById<TextView>(R.id.qq).text = it.account
                                2 -> requireView().findViewById<TextView>(R.id.wx).text = it.account
                            }
                        }
                    }
                }
            }
    }

    private fun showSheet(price: Double) {
        if (sheet == null) {
            // The callback gets the payment type chosen in the sheet, creates an order for this id
            // and price, pays it by order number, then opens Alipay with the returned payOrder.
            sheet = createSheet(act, price, "解锁社交资料") { type ->
                act.showTipDialog()
                id?.let {
                    DataRetrofit.orderSocial(it, price.toString())
                        .flatMap {
                            DataRetrofit.pay(it.orderNo, type)
                        }.onResult {
                            act.hideTipDialog()
                            it?.let {
                                wakezfb((it).payOrder)
                            }
                        }
                }
            }!!
        }
        sheet!!.show()
    }

    /**
     * 调起支付宝支付
     */
    private fun wakezfb(orderInfo: String) {
        // payV2 blocks, so it runs on a worker thread, and the outcome goes back to the UI through
        // myHandler.
        Thread {
            val alipay = PayTask(act as Activity)
            val result = alipay.payV2(orderInfo, true)
            // Only the "9000" status counts as success and sends 200; every other status sends
            // 401.
            if (result["resultStatus"] == "9000") {
                myHandler.sendEmptyMessage(200)
            } else {
                //错误处理
                myHandler.sendEmptyMessage(401)
            }
        }.start()
    }

    @SuppressLint("HandlerLeak")
    private val myHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 200) {
                getThirdParty()
            } else if (msg.what == 401) {
                showToast("支付失败")
            }
        }
    }
}
