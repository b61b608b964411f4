/*
 * Shows a renewal screen for an existing VIP. It chains a member-type request into a pre-purchase
 * request, then fills in the social count, the expiry date and a discount label on the button.
 * Tapping the button moves the user on to VipRechargeActivity. onCreate styles the two cards, then
 * calls initView, initListener and getData in that order.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.TimeUtils
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.isFastDoubleClick
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import java.math.BigDecimal
import java.math.RoundingMode

class AgainVipRechargeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<QMUILinearLayout>(R.id.equity).setRadiusAndShadow(5.toPx(this), 0, 1.0f)
        findViewById<QMUILinearLayout>(R.id.xufei).setRadiusAndShadow(5.toPx(this), 0, 1.0f)
        initView()
        initListener()
        getData()
    }

    private fun getData() {
        showTipDialog()
        // flatMap starts buyVipPreInfo only after the member-type list arrives. The first list
        // entry supplies the count written into tv, and only the second request's result reaches
        // onResult.
        val flow = DataRetrofit.membertypeServiceList().flatMap {
            findViewById<TextView>(R.id.tv).text =
                "${R.string.jskcsjfs.asResString()}(${it[0].memberSocialNumber}次)"
            DataRetrofit.buyVipPreInfo()
        }
        // The dialog is hidden before the null check, so it closes whenever this callback runs. A
        // null bean leaves the date and the button text as the layout set them.
        onResult(flow) { bean ->
            hideTipDialog()
            bean?.also {
                findViewById<TextView>(R.id.times).text =
                    TimeUtils.millis2String(it.lastVipTime, "截止到yyyy年MM月dd日")
                // discount is a fraction of the full price, so 1 or more means no discount. For
                // example, 0.8 × 10 = 8, shown as 8折, and 0.85 as 8.5折.
                if (it.discount >= 1) {
                    findViewById<Button>(R.id.sure).text = "立即续费"
                } else {
                    // Multiplying by 10 gives the 折 figure. Rounding to one decimal removes
                    // floating-point noise, and stripTrailingZeros drops a trailing .0.
                    findViewById<Button>(R.id.sure).text =
                        "立即续费享${BigDecimal(it.discount * 10).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()}折优惠"
                }
            }
        }
    }

    override fun initView() {
        super.initView()
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUITopBarLayout>(R.id.top).setTitle(R.string.vip)
    }

    override fun initListener() {
        super.initListener()
        // The screen finishes after starting the purchase screen, so Back from there does not
        // return here.
        findViewById<Button>(R.id.sure).isFastDoubleClick {
            startActivity(VipRechargeActivity::class.java)
            finish()
        }
    }

    override fun getContextViewId() = R.layout.activity_vip_again_recharge
}
