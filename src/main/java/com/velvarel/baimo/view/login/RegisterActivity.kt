/*
 * Screen that either creates an account or resets a password, chosen by the boolean "register"
 * extra read in onCreate, which defaults to true. The SMS button calls smsCode, and a successful
 * result starts the once-a-second countdown in timer. The submit button calls registerFun, which
 * checks the input, calls the matching endpoint and saves the returned user before moving on.
 */
package com.velvarel.baimo.view.login

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.isMobile
import com.callenia.utils.utils.showToast
import com.callenia.utils.utils.SPUtil
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.utils.Weak
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class RegisterActivity : BaseActivity() {

    private var bt: QMUIRoundButton? = null
    /**
     * Set in onDestroy so that a countdown callback already posted to the button stops instead of
     * scheduling itself again.
     */
    private var stop = false
    private var isRegister: Boolean = true
    override fun getContextViewId(): Int = R.layout.activity_register

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before initView because the submit button's label depends on it.
        isRegister = intent.getBooleanExtra("register", true)
        initView()
        initListener()
    }

    override fun initView() {
        super.initView()
        findViewById<Button>(R.id.register).text = if (isRegister) "注册" else "修改密码"
        val bt: QMUIRoundButton? by Weak { findViewById<QMUIRoundButton>(R.id.yzm_btn) }
        // The countdown in timer reaches the button only through this field, and onDestroy clears
        // it.
        this.bt = bt
    }

    override fun initListener() {
        super.initListener()
        // Checked shows the password text and unchecked masks it; pwd_state1 does the same for the
        // confirmation field.
        findViewById<CheckBox>(R.id.pwd_state).setOnCheckedChangeListener { _, checked ->
            findViewById<EditText>(R.id.pwd).transformationMethod = if (checked)
                HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<CheckBox>(R.id.pwd_state1).setOnCheckedChangeListener { _, checked ->
            findViewById<EditText>(R.id.rePwd).transformationMethod = if (checked)
                HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<QMUIRoundButton>(R.id.yzm_btn).setOnClickListener {
            smsCode()
        }

        findViewById<Button>(R.id.register).setOnClickListener {
            registerFun()
        }
    }

    // Counts down once per second on the SMS button until it can be pressed again
    private fun timer() {
        // Each call lowers count by one. The first call shows 59 and posts itself again, and the
        // 60th call reaches 0, restores the label, enables the button and resets count to 60 for
        // the next request.
        if (stop) return
        bt?.let {
            count--
            if (count <= 0) {
                it.setText(R.string.get_yzm)
                it.isEnabled = true
                count = 60
            } else {
                it.isEnabled = false
                it.text = "${count}秒后重试"
                it.postDelayed({ timer() }, 1000)
            }
        }
    }

    /**
     * Seconds left in the countdown; it stays at 60 between runs.
     */
    private var count = 60

    private fun smsCode() {
        val account = findViewById<EditText>(R.id.admin).getTxt()
        if (!isMobile(account)) {
            "手机号不正确".showToast()
            return
        }
        showTipDialog("发送中")
        // Code type "2" is sent when registering and "3" when resetting the password.
        onResult(if (isRegister) {
            DataRetrofit.smsCode("2", account)
        } else DataRetrofit.smsCode("3", account)) {
            // The dialog is hidden whether or not a result arrives; the countdown and the success
            // toast run only for a non-null result.
            hideTipDialog()
            it?.apply {
                timer()
                "发送成功".showToast()
            }
        }
    }


    private fun registerFun() {
        val account = findViewById<EditText>(R.id.admin).getTxt()
        if (!isMobile(account)) {
            "手机号不正确".showToast()
            return
        }
        val pwd = findViewById<EditText>(R.id.pwd).getTxt()
        // The range is inclusive, so 8 and 16 characters pass while 7 or 17 are rejected.
        if (pwd.length !in 8..16) {
            "密码长度为8到16位".showToast()
            return
        }
        if (pwd != findViewById<EditText>(R.id.rePwd).getTxt()) {
            "两次密码不一致".showToast()
            return
        }
        val smsCode = findViewById<EditText>(R.id.yzm).getTxt()
        // Only the length is checked, so non-digit characters pass here.
        if (smsCode.length != 6) {
            "验证码是六位的数字".showToast()
            return
        }
        showTipDialog()
        onResult(if (isRegister) {
            // Both calls also send this device's JPush registration ID.
            DataRetrofit.register(smsCode, account, pwd, JPushInterface.getRegistrationID(App.app))
        } else
            DataRetrofit.updatePwd(smsCode, account, pwd, JPushInterface.getRegistrationID(App.app))
        ) {
            hideTipDialog()
            it?.apply {
                // On a non-null result the phone number is kept in preferences and the returned
                // user is saved before navigating. New accounts go to ChoiceSexActivity and
                // password resets go to MainActivity.
                SPUtil.put("phone", account)
                App.app.saveUserInfo(this)
                if (isRegister) {
                    startActivity(this@RegisterActivity, ChoiceSexActivity::class.java)
                } else startActivity(this@RegisterActivity, MainActivity::class.java)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stop = true
        // With bt null, a timer call that still runs skips its body.
        bt = null
    }
}
