/*
 * Logs the user in with a phone number and password, then loads the data the rest of the app needs
 * and routes by account status. Input is checked locally first, and only a valid mobile number
 * with an 8–16 character password reaches the network. The login, common-info and simple-info
 * requests run in sequence through flatMap. Each one starts only after the previous result has
 * been stored in App or Cache, and a tip dialog that can't be dismissed covers the whole chain.
 * Forget-password and register both open RegisterActivity, told apart by the boolean "register"
 * extra.
 */
package com.velvarel.baimo.view.login

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import cn.jpush.android.api.JPushInterface
import com.callenia.utils.utils.SPUtil
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.isMobile
import com.callenia.utils.utils.put
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.Weak
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.network.DataRetrofit
import kotlinx.android.synthetic.main.activity_login_by_pwd.*

/**
 * 密码登陆界面
 */
class LoginByPwdActivity : BaseActivity() {

    override fun getContextViewId(): Int {
        return R.layout.activity_login_by_pwd
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When pwd_state is checked the password is shown as plain text, and unchecking masks it
        // again.
        val pwd by Weak{findViewById<EditText>(R.id.pwd)}
        pwd_state.setOnCheckedChangeListener{ _, checked ->
            pwd?.transformationMethod = if (checked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }

        // Fills in the phone number saved after the last login that produced a user result (see
        // the put inside onResult).
        admin.setText(SPUtil.getString("phone"))
        initListener()
    }

    override fun initListener() {
        super.initListener()

        forget_pwd.setOnClickListener {
            startActivity(RegisterActivity::class.java){
                it.put("register",false)
            }
        }

        login.setOnClickListener { login() }

        register.setOnClickListener {
            startActivity(RegisterActivity::class.java){
                it.put("register",true)
            }
        }

        agree.setOnClickListener {
            "服务条款".showToast()
        }

    }

    private fun login() {
        val phone = admin.getTxt()
        val password = pwd.getTxt()
        if(!phone.isMobile()){
            "手机号不正确".showToast()
            return
        }
        // The range is inclusive, so 8 and 16 characters pass while 7 or 17 stop here.
        if(password.length !in 8..16){
            "密码长度为8到16位".showToast()
            return
        }
        // Non-cancelable, so the user can't dismiss the dialog while requests are pending.
        // hideTipDialog in onResult removes it.
        showTipDialog("登陆中").setCancelable(false)
        DataRetrofit.pwdLogin(phone,password,JPushInterface.getRegistrationID(App.app)).flatMap{
            App.app.saveUserInfo(it)
            DataRetrofit.commonInfo()
        }.flatMap{
            Cache.commonInfoVo = it
            DataRetrofit.simpleInfo()
        }.onResult{
            hideTipDialog()
            if(it != null){
                SPUtil.put("phone", phone)
                Cache.userInfo = it
                // Status 1 opens sex choice and 2 opens info editing, both leaving this screen on
                // the back stack. Only 3 opens MainActivity and finishes this activity. Other
                // values start nothing.
                when(App.app.status){
                    1 -> startActivity(ChoiceSexActivity::class.java)
                    2 -> startActivity(EditInfoActivity::class.java)
                    3 -> {
                        startActivity(MainActivity::class.java)
                        finish()
                    }
                }
            }
        }
    }
}
