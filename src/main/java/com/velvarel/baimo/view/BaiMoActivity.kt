package com.velvarel.baimo.view

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.KeyboardUtils
import com.callenia.utils.utils.ActivityManager
import com.velvarel.baimo.view.login.NewLoginFragment
import com.velvarel.baimo.view.login.NewRegisterFragment
import com.velvarel.base.basex.BaseActivity
import com.qmuiteam.qmui.arch.QMUIFragment

class BaiMoActivity : BaseActivity() {
    override fun getFirstFragment(): QMUIFragment {
        // A "type" extra of 0, or no extra at all, opens login. Any other value opens the register
        // fragment with isRegister = true.
        return if (intent.getIntExtra("type", 0) == 0) {
            NewLoginFragment()
        } else {
            val frag = NewRegisterFragment()
            frag.isRegister = true
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ActivityManager.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
    }

    protected var shouldHideKeyboard = true

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is checked, so moves and releases never hide the keyboard. The event is
        // always passed on to super below.
        if (shouldHideKeyboard && ev.action == MotionEvent.ACTION_DOWN) {//获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            val v = currentFocus
            if (isShouldHideKeyboard(v, ev)) {
                KeyboardUtils.hideSoftInput(this)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        // With no focused view, or a focused view that is not an EditText, the keyboard is left as
        // it is.
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // The comparisons are strict, so a touch exactly on an edge counts as outside and
            // hides the keyboard. Focus is cleared only for a touch outside the EditText.
            val outside = !(event.x > left &&
                event.x < right &&
                    event.y > top &&
                    event.y < bottom)
            if (outside) v.clearFocus()
            return outside
        }

        return false
    }
}
