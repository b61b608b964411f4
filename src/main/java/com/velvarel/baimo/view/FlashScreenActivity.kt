/*
 * Splash screen that routes the app at launch. It sets the window flags and bar colour, starts
 * ForegroundService on devices below Android O, and registers the account and its sync through
 * AccountHelper. It then branches on the saved "status" int: with 3 it chains two requests and
 * opens MainActivity; with any other value it opens WelcomeActivity and closes itself.
 */
package com.velvarel.baimo.view

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.callenia.utils.utils.SPUtil
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.bxlh.ForegroundService
import com.velvarel.baimo.bxlh.account.AccountHelper
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.network.network.DataRetrofit

class FlashScreenActivity : BaseActivity() {
    override fun getContextViewId(): Int {
        return R.layout.activity_flash_screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)
        setStartBarBlack()
        // On Android O and later this screen starts no service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(Intent(this, ForegroundService::class.java))
        }
        AccountHelper.addAccount(this)
        AccountHelper.autoSync()

        // With a status of 3, the activity finishes only after the user info arrives. With any
        // other value, including an unset one, it finishes right away.
        if (SPUtil.getInt("status") == 3) getSimpleInfo() else startActivity(
            Intent(
                this,
                WelcomeActivity::class.java
            )
        ).also { finish() }
    }

    private fun getSimpleInfo() {
        // flatMap runs simpleInfo only after commonInfo succeeds, so Cache.commonInfoVo is always
        // set before Cache.userInfo.
        onResult(DataRetrofit.commonInfo()
            .flatMap {
                Cache.commonInfoVo = it
                DataRetrofit.simpleInfo()
            }) {
            // A null result does nothing, and the splash stays open.
            if (it != null) {
                Cache.userInfo = it
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

}
