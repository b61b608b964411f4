package com.velvarel.base.basex

import android.os.Bundle
import com.velvarel.base.R
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity

/**
 *描述：基类Activity
 */
abstract class BaseActivity : QMUIFragmentActivity() {

    /** 获取第一个Fragment*/
    abstract fun getFirstFragment():QMUIFragment

    /**
     * Fragments started here are placed into this view.
     */
    override fun getContextViewId(): Int {
        return R.id.base
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first fragment is pushed only on a fresh start; a recreated activity gets its back
        // stack back from the fragment manager.
        if (savedInstanceState == null) startFragment(getFirstFragment())
    }


}
