/*
 * Shows a result screen whose back button only closes it, while its complete button posts a
 * Complete event on the default EventBus and then closes it.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.widget.Button

import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import org.greenrobot.eventbus.EventBus

class ProposeMoneyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(R.id.top).setTitle("提现结果")
        findViewById<Button>(R.id.complete).setOnClickListener {
            // Complete carries no data; only subscribers to that class are notified, and the back
            // button posts nothing.
            EventBus.getDefault().post(Complete())
            finish()
        }
    }

    override fun getContextViewId(): Int = R.layout.activity_propose_money
    class Complete
}
