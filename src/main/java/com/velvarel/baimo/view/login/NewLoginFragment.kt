/*
 * Runs a phone-and-password login screen. It prefills the last phone number and checks the input.
 * Then it chains three network calls (password login, common info, simple info) behind a dialog
 * that cannot be cancelled. A null result shows the inline error. Any other result saves the phone
 * and user info and routes by the app's account status. Shared state lives in SPUtil, App.app and
 * Cache.
 */
package com.velvarel.baimo.view.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.callenia.utils.utils.SPUtil
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.basex.BaseFragment
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kotlinx.android.synthetic.main.fragment_new_login.*

class NewLoginFragment : BaseFragment() {
    override fun layoutId() = R.layout.fragment_new_login
    override fun lazyLoad() {}
    override fun needTop() = false
    override fun initData() {
        // The "phone" key is written only after a login returns a result, so the first run
        // prefills whatever SPUtil returns for a missing key.
        admin.setText(SPUtil.getString("phone"))
    }

    override fun initView() {
        top.setBackgroundAlpha(0)
        // INVISIBLE keeps the error's layout space, so showing it later does not shift the other
        // views.
        error.visibility = View.INVISIBLE
        QMUIViewHelper.expendTouchArea(delete_psd,5.toPx(act))
    }

    override fun initTop(top: QMUITopBarLayout) {

    }

    override fun initListener() {
        top.addLeftBackImageButton().setOnClickListener { act.finish() }
        // Checked shows the password as plain text; unchecked masks it.
        pwd_state.setOnCheckedChangeListener { _, isChecked ->
            pwd.transformationMethod=if (isChecked) HideReturnsTransformationMethod.getInstance()
            else PasswordTransformationMethod.getInstance()
        }
        delete_psd.setOnClickListener { pwd.setText("") }
        login.setOnClickListener {
            if (admin.getTxt().isEmpty()){
                showToast("账号不能为空")
                return@setOnClickListener
            }
            val size=pwd.getTxt().length
            // The range is inclusive: 8 and 16 characters pass, while 7 or 17 are rejected before
            // any request.
            if (size !in 8..16){
                showToast("密码长度为8到16位")
                return@setOnClickListener
            }
            showTipDialog("登陆中").setCancelable(false)
            DataRetrofit.pwdLogin(admin.getTxt(),
                pwd.getTxt(),
                JPushInterface.getRegistrationID(App.app))
                .flatMap {
                    // Each flatMap runs only after the previous call emits, so user info is saved
                    // before commonInfo is requested.
                    App.app.saveUserInfo(it)
                    DataRetrofit.commonInfo()
                }.flatMap {
                    Cache.commonInfoVo=it
                    DataRetrofit.simpleInfo()
                }.onResult{
                    hideTipDialog()
                    // On a null result the phone is not saved and the screen stays open for
                    // another try.
                    if (it==null) error.visibility=View.VISIBLE
                    else{
                        SPUtil.put("phone",admin.getTxt())
                        Cache.userInfo=it
                        // route by account status: 1 choose sex, 2 fill in info, 3 go to main
                        when(App.app.status){
                            1->startFragment(NewChoiceSexFragment())
                            2->startFragment(NewInfo1Fragment())
                            // Only status 3 leaves the login flow. Any status outside 1 to 3
                            // leaves the screen as it is.
                            3->{
                                startActivity(Intent(act,MainActivity::class.java))
                                popBackStack()
                            }}
                    }
                }
        }
        // The register screen is reused with isRegister set to false.
        forget_pwd.setOnClickListener { startFragment(NewRegisterFragment().apply { isRegister=false }) }
    }
}
