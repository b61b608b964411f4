/*
 * Changes the account password after local checks: the field must be non-empty, 8 to 16 characters
 * long and equal to the confirmation field. Each failed check shows a toast and stops. Only then
 * is the request sent behind a tip dialog, and the screen closes when a non-null result comes
 * back.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.callenia.utils.utils.showToast
import com.callenia.utils.utils.txt
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout

class UpdatePwdActivity : BaseActivity() {
    override fun getContextViewId() = R.layout.activity_update_pwd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<QMUITopBarLayout>(R.id.top).setTitle("修改密码")
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener { finish() }

        findViewById<Button>(R.id.sure).setOnClickListener {
            val pwd = findViewById<EditText>(R.id.pwd).txt
            val rePwd = findViewById<EditText>(R.id.re_pwd).txt

            if (pwd.isEmpty()) {
                showToast("请输入密码")
                return@setOnClickListener
            }

            // Length is counted in characters with both ends inclusive: 8 and 16 pass, while 7 and
            // 17 fail.
            if (pwd.length !in 8..16) {
                showToast("请输入8到16位的密码")
                return@setOnClickListener
            }

            if (pwd != rePwd) {
                showToast("两次密码不一致")
                return@setOnClickListener
            }

            showTipDialog()

            // The dialog is hidden whether or not a result arrives, and a null result keeps the
            // screen open for another try.
            onResult(DataRetrofit.password(pwd)) {
                hideTipDialog()
                it?.apply {
                    showToast("修改成功")
                    finish()
                }
            }
        }
    }
}
