/*
 * Entry screen with login, registration and agreement links. Both round buttons open BaiMoActivity
 * with a "type" extra of 0 for login or 1 for registration, and the agreement text opens
 * ServiceDetailActivity with isService false. The activity adds itself to ActivityManager on
 * create and removes itself on destroy.
 */
package com.velvarel.baimo.view.login

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.callenia.utils.utils.ActivityManager
import com.velvarel.baimo.R
import com.velvarel.baimo.view.BaiMoActivity
import com.velvarel.baimo.view.h5.ServiceDetailActivity
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        ActivityManager.addActivity(this)
        QMUIStatusBarHelper.translucent(this)
        // One intent is shared by both buttons; putExtra replaces the previous "type", so each
        // launch carries the value of the button just pressed.
        val baiMoIntent = Intent(this, BaiMoActivity::class.java)
        findViewById<QMUIRoundButton>(R.id.login).setOnClickListener {
            baiMoIntent.putExtra("type", 0)
            startActivity(baiMoIntent)
        }
        findViewById<QMUIRoundButton>(R.id.register).setOnClickListener {
            baiMoIntent.putExtra("type", 1)
            startActivity(baiMoIntent)
        }
        findViewById<TextView>(R.id.agree).setOnClickListener {
            startActivity(Intent(this, ServiceDetailActivity::class.java).apply {
                putExtra("isService", false)
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }
}
