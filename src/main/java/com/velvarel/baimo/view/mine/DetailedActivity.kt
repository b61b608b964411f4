/*
 * Shows a titled detail screen with a back button and two tabs, 收入 and 提现, each backed by its own
 * fragment and bound to the view pager.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_detailed.*

class DetailedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top.setTitle("明细")
        top.addLeftBackImageButton().setOnClickListener { finish() }
        // The fragment order must match the title array passed to setViewPager, with the income
        // fragment first and the transfer fragment second.
        val list = ArrayList<androidx.fragment.app.Fragment>()
        list.add(InTouchBalanceFragment.newInstance())
        list.add(InUserTransferVoFragment.newInstance())
        tab.setViewPager(vp, arrayOf("收入", "提现"), this, list)
    }


    override fun getContextViewId() = R.layout.activity_detailed
}
