/*
 * Lets the user pick a sex with a radio group and, after a confirmation dialog, sends it through
 * DataRetrofit.choiceSex. A non-null result opens EditInfoActivity and closes this screen. The
 * choice is held in sex between the radio callback and the confirm button.
 */
package com.velvarel.baimo.view.login

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.network.network.DataRetrofit

class ChoiceSexActivity : BaseActivity() {

    /**
     * Starts at 0, the same value the woman option sets, so confirming with no selection sends 0.
     */
    var sex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    override fun initListener() {
        super.initListener()

        findViewById<RadioGroup>(R.id.sex_group).setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.sex_man -> sex = 1
                R.id.sex_woman -> sex = 0
            }
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.determine).setOnClickListener {
            showChoiseAlertDialog(
                "",
                "选择性别后将无法更改",
                "确定",
                "取消"
            ) {
                showTipDialog()
                onResult(
                    DataRetrofit.choiceSex(sex)
                ){
                    // The tip dialog closes for every result, but only a non-null one moves on to
                    // EditInfoActivity.
                    hideTipDialog()
                    it?.let {
                        startActivity(this, EditInfoActivity::class.java)
                        finish()
                    }
                }

            }
        }
    }

    override fun getContextViewId(): Int = R.layout.activity_chooice_sex

}
