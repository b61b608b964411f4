/*
 * Runs a phone-number screen that registers a new user when isRegister is true and resets a
 * password when it is false. initView, initData and initListener set up the views. The code button
 * calls smsCode, which starts the timer countdown on the stored button once the send succeeds. The
 * submit button calls registerFun. A successful register opens the sex-choice fragment, while a
 * successful reset loads commonInfo and then simpleInfo into Cache, opens MainActivity and clears
 * the activity stack. onDestroy sets stop and nulls bt so no further countdown step runs.
 */
package com.velvarel.baimo.view.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import cn.jpush.android.api.JPushInterface
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.asResDrawable
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.isMobile
import com.callenia.utils.utils.showToast
import com.callenia.utils.utils.SPUtil
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.basex.BaseFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.utils.Weak
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.model.LoginModel
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class NewRegisterFragment: BaseFragment() {

    /**
     * Set in onDestroy; timer checks it so that callbacks posted before destruction return without
     * touching the button.
     */
    private var stop = false

    /**
     * Picks the button text, background, SMS type and submit request, so it must be set before
     * initData runs for the screen to match the mode.
     */
    var isRegister = true

    private var bt: QMUIRoundButton? = null
    /**
     * Seconds left in the countdown; timer puts it back to 60 once it reaches zero.
     */
    private var count = 60

    override fun initView() {

        view!!.findViewById<QMUITopBarLayout>(R.id.top).setBackgroundAlpha(0)
        QMUIViewHelper.expendTouchArea(view!!.findViewById<ImageView>(R.id.delete_psd), 5.toPx(act))
        view!!.findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener{
            popBackStack()
        }
        // The button is read through the Weak delegate and copied into the field so timer can
        // reach it later.
        val bt by Weak { view!!.findViewById<QMUIRoundButton>(R.id.yzm_btn) }
        this.bt = bt
    }

    override fun initData() {
        view!!.findViewById<Button>(R.id.register).text = if(isRegister)"注册并登录" else "修改密码"
        view!!.findViewById<ImageView>(R.id.bg_iv).setImageDrawable(if(isRegister)R.drawable.register_bg.asResDrawable() else R.drawable.forag_bg.asResDrawable())
    }

    override fun initListener() {

        view!!.findViewById<CheckBox>(R.id.pwd_state).setOnCheckedChangeListener { _, isChecked ->
            val pwdView = view!!.findViewById<EditText>(R.id.pwd)
            val method: TransformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            pwdView.transformationMethod = method
        }
        view!!.findViewById<ImageView>(R.id.delete_psd).setOnClickListener {
            view!!.findViewById<EditText>(R.id.pwd).setText("")
        }
        view!!.findViewById<QMUIRoundButton>(R.id.yzm_btn).setOnClickListener {
            smsCode()
        }
        view!!.findViewById<Button>(R.id.register).setOnClickListener {
            registerFun()
        }
    }

    private fun registerFun(){
        val phone = view!!.findViewById<EditText>(R.id.admin).getTxt()

        if (!phone.isMobile()) {
            showToast("手机号不正确")
            return
        }
        val pwd = view!!.findViewById<EditText>(R.id.pwd).getTxt()
        // Both bounds are inclusive: 8 and 16 characters pass, while 7 and 17 show the toast.
        if (pwd.length !in 8..16) {
            showToast("密码长度为8到16位")
            return
        }
        val yzm = view!!.findViewById<EditText>(R.id.yzm).getTxt()

        // Only the length is checked, so any six characters pass.
        if (yzm.length != 6) {
            showToast("验证码是六位的数字")
            return
        }
        showTipDialog()
        // Both requests take the same arguments, including the JPush registration ID, and differ
        // only in the call made.
        val observable = if(isRegister){
            DataRetrofit.register(yzm,phone,pwd, JPushInterface.getRegistrationID(App.app))
        }else{
            DataRetrofit.updatePwd(yzm,phone,pwd, JPushInterface.getRegistrationID(App.app))
        }
        // The dialog is hidden before the null check, so it closes on every callback, but only a
        // non-null model saves the phone and the user info.
        onResult(observable){ model: LoginModel? ->
            hideTipDialog()
            if (model != null) {
                SPUtil.put("phone", phone)
                App.app.saveUserInfo(model)
                if(this.isRegister){
                    startFragment(NewChoiceSexFragment())
                }else{
                    getSimpleInfo()
                }
            }
        }
    }

    private fun getSimpleInfo(){
        // flatMap starts simpleInfo only after commonInfo emits and stores commonInfoVo first, so
        // Cache holds both values before MainActivity opens.
        val observable = DataRetrofit.commonInfo()
                .flatMap {
                    Cache.commonInfoVo = it
                    DataRetrofit.simpleInfo()
                }
        onResult(observable){ info: SimpleInfo? ->
            if (info != null) {
                Cache.userInfo = info
                startActivity(Intent(context, MainActivity::class.java))
                ActivityManager.clearAll()
            }
        }
    }

    private fun smsCode(){
        val phone = view!!.findViewById<EditText>(R.id.admin).getTxt()
        if (!phone.isMobile()) {
            showToast("手机号不正确")
            return
        }
        showTipDialog("发送中")
        val observable = if(isRegister){
            // The SMS type string is "2" in register mode and "3" otherwise.
            DataRetrofit.smsCode("2", phone)
        }else{
            DataRetrofit.smsCode("3", phone)
        }
        onResult(observable){
            hideTipDialog()
            // The countdown and the success toast happen only for a non-null result.
            it?.apply {
                timer()
                showToast("发送成功")
            }
        }
    }

    // Counts the verification-code button down once per second until it can be pressed again.
    private fun timer(){
        if(stop)return
        bt?.apply {
            // The count drops before the zero check, so the first call shows "59秒后重试". After 59
            // more one-second posts the count reaches 0, the text resets and the button is enabled
            // again.
            count--
            if(count <= 0){
                setText(R.string.get_yzm)
                isEnabled = true
                count = 60
                return
            }
            isEnabled = false
            text = "${count}秒后重试"
            postDelayed({
                timer()
            },1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stop = true
        bt = null
    }

    override fun initTop(top: QMUITopBarLayout){

    }

    override fun layoutId(): Int = R.layout.fragment_new_register

    override fun lazyLoad() {

    }

    override fun needTop(): Boolean {
        return false
    }
}
