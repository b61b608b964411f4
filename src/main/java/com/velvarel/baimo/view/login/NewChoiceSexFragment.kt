/*
 * A fragment step where the user picks a sex once and submits it. The radio group's listener
 * writes the choice into sex, and the determine button refuses to continue while sex is still -1.
 * A confirmation dialog must be answered before choiceSex is sent. On a non-null result the
 * fragment is replaced by NewInfo1Fragment.
 */
package com.velvarel.baimo.view.login

import android.widget.Button
import android.widget.RadioGroup
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.basex.BaseFragment
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout

/**
 * 选择性别
 */
class NewChoiceSexFragment : BaseFragment() {
    /**
     * 选择的性别
     * */
    private var sex = -1

    override fun initData() { }

    override fun initListener() {
        view!!.findViewById<RadioGroup>(R.id.sex_group).setOnCheckedChangeListener { _, i ->
            when(i){
                // The man button sets 1 and the woman button sets 0. Any other checked id leaves
                // sex unchanged, so -1 still means nothing has been chosen.
                R.id.sex_man -> sex = 1
                R.id.sex_woman -> sex = 0
            }
        }
        view!!.findViewById<Button>(R.id.determine).setOnClickListener {
            if(sex == -1){
                "请选择性别".showToast()
                return@setOnClickListener
            }

            // The request runs inside the dialog's callback, so nothing is sent until the dialog
            // is answered with that action.
            showChoiseAlertDialog("","选择性别后将无法更改","确定","取消"){
                showTipDialog()
                DataRetrofit.choiceSex(sex).onResult{
                    hideTipDialog()
                    if(it != null) startFragmentAndDestroyCurrent(NewInfo1Fragment())
                }
            }
        }
    }

    override fun initTop(top: QMUITopBarLayout) {
        top.setBackgroundAlpha(0)
        top.addLeftBackImageButton().setOnClickListener {
            popBackStack()
        }
    }
    override fun initView() {}

    override fun layoutId(): Int {
        return R.layout.fragment_new_choice_sex
    }

    override fun lazyLoad() {
    }

    override fun needTop(): Boolean {
        return true
    }
}
