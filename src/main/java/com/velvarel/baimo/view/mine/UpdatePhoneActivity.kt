/*
 * Lets the user change their bound phone number, with the same phone field feeding both the
 * SMS-code request and the final change request. A successful SMS send starts a countdown that
 * disables the code button and re-enables it after 60 one-second steps. A successful change posts
 * an UpdatePhone event on the default EventBus and closes the screen. The fields bt, stop and
 * count are shared by smsCode, timer and onDestroy, and onDestroy sets stop and clears bt so no
 * further tick acts.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.callenia.utils.utils.isMobile
import com.callenia.utils.utils.showToast
import com.callenia.utils.utils.txt
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.utils.Weak
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import org.greenrobot.eventbus.EventBus

class UpdatePhoneActivity : BaseActivity() {
    override fun getContextViewId() = R.layout.activity_update_phone

    /**
     * Empty marker posted on the default EventBus after a successful change; it carries no data.
     */
    class UpdatePhone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<QMUITopBarLayout>(R.id.top).setTitle("修改手机号")
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener { finish() }

        findViewById<QMUIRoundButton>(R.id.yzm_btn).setOnClickListener { smsCode() }

        findViewById<Button>(R.id.sure).setOnClickListener { updatePhone() }
    }

    private fun updatePhone() {
        val phone = findViewById<EditText>(R.id.admin).txt

        if (!phone.isMobile()) {
            showToast("手机号不正确")
            return
        }

        val code = findViewById<EditText>(R.id.yzm).txt

        if (code.isEmpty()) {
            showToast("请输入验证码")
            return
        }

        showTipDialog()

        // The dialog is hidden either way, and a null result leaves the screen open with no
        // success toast.
        onResult(DataRetrofit.settingPhone(code, phone)) {
            hideTipDialog()
            it?.apply {
                EventBus.getDefault().post(UpdatePhone())
                showToast("修改成功")
                finish()
            }
        }
    }

    /**
     * Set at the end of smsCode; timer does nothing while this is null.
     */
    private var bt: QMUIRoundButton? = null
    private var stop = false
    /**
     * Seconds left. Timer decrements before showing, so the first label reads 59, and the tick
     * that reaches 0 restores the button and resets this to 60 for the next send.
     */
    private var count = 60
    private fun smsCode() {
        val phone = findViewById<EditText>(R.id.admin).txt

        if (!phone.isMobile()) {
            showToast("手机号不正确")
            return
        }

        showTipDialog("发送中")
        onResult(DataRetrofit.smsCode("5", phone)) {
            hideTipDialog()
            it?.apply {
                timer()
                showToast("发送成功")
            }
        }

        val bt by Weak { findViewById<QMUIRoundButton>(R.id.yzm_btn) }
        this.bt = bt
    }

    // Counts the resend button down once a second until it can be used again
    private fun timer() {
        // Set by onDestroy, so a tick already queued with postDelayed ends here instead of
        // updating a destroyed screen.
        if (stop)return
        bt?.apply {
            count--
            if (count <= 0) {
                setText(R.string.get_yzm)
                isEnabled = true
                count = 60
            } else {
                isEnabled = false
                text = "${count}秒后重试"

                postDelayed({ timer() }, 1000)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stop = true
        bt = null
    }
}
