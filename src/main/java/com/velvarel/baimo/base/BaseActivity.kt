/*
 * A portrait base activity that sets the subclass layout, makes the status bar translucent and
 * ties Rx subscriptions to its own lifetime. onResult passes each emitted value to the callback.
 * On error it passes null, then showError turns the throwable into a toast, a ban dialog or a
 * logout. Touches outside a focused EditText also hide the soft keyboard.
 */
package com.velvarel.baimo.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import com.blankj.utilcode.util.KeyboardUtils
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.network.model.Base401
import com.velvarel.network.model.BaseError
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

abstract class BaseActivity : com.velvarel.base.base.BaseActivity() {
    /**
     * Holds every subscription made through onResult. clear in onDestroy stops callbacks once the
     * activity is gone, and unlike dispose it leaves the container reusable.
     */
    protected val disposable = CompositeDisposable()
    /**
     * Subclasses set this to false to keep the keyboard open on outside taps. It is read on every
     * touch dispatch.
     */
    protected var shouldHideKeyboard = true
    protected abstract fun getContextViewId(): Int
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContextViewId())
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ActivityManager.addActivity(this)
        QMUIStatusBarHelper.translucent(this)
        setStartBarBlack()
    }

    /**
     * JvmName is needed because the extension below compiles to the same (Observable, Function1)
     * JVM signature, which would otherwise clash.
     */
    @JvmName("onResultOf")
    fun <T> onResult(observable: Observable<T>, data: (T?) -> Unit) = observable.onResult(data)

    fun <T> Observable<T>.onResult(data: (T?) -> Unit) {
        this.subscribe({
            data(it)
        }, {
            // RxJava 2 never emits null, so a null argument tells the callback that the request
            // failed.
            data(null)
            showError(it)
        }).addTo(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManager.removeActivity(this)
        disposable.clear()
    }

    /**
     * 点击输入框以外的区域时隐藏软键盘
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (shouldHideKeyboard) {
            // Only ACTION_DOWN is checked, so a gesture that starts inside the field does not hide
            // the keyboard as it moves out.
            if (ev.action == MotionEvent.ACTION_DOWN) {
                //获得当前得到焦点的View
                val v: View? = currentFocus
                if (isShouldHideKeyboard(v, ev)) {
                    KeyboardUtils.hideSoftInput(this)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            // Window coordinates are compared with the event's x and y, which at activity dispatch
            // are relative to the same window.
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.height
            val right = left + v.width
            // The bounds are strict. For example, a field at left 40 and width 200 keeps the
            // keyboard only for x between 40 and 240, both excluded. Focus is cleared only for a
            // touch outside the field.
            val outside = !(event.x > left && event.x < right
                    && event.y > top && event.y < bottom)
            if (outside) v.clearFocus()
            return outside
        }
        // When nothing is focused, or the focused view is not an EditText, the keyboard is left
        // alone.
        return false
    }
    fun showError(e: Throwable) {
        when (e) {
            is BaseError -> {
                // 403 and 500 get fixed toasts, and any other code shows the server's msg.
                when (e.code) {
                    403 -> {
                        "参数错误".showToast()
                    }
                    500 -> {
                        "500错误".showToast()
                    }
                    405 -> {
                        // The dialog cannot be dismissed by back or an outside tap, only by its
                        // single button. closeReason is shown above the contact text.
                        QMUIDialog.MessageDialogBuilder(this)
                                .setTitle("账户已封禁")
                                .setMessage(e.closeReason+"\t\n关注\"示例服务\"微信公众号，联系客服")
                                .addAction(
                                        0, "确定", 0
                                ) { dialog, _ -> dialog.dismiss() }
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(false)
                                .create().show()

                    }
                    else -> {
                        e.msg.showToast()
                    }
                }
            }
            is Base401 -> {
                // When no token is held, a 401 is ignored. Otherwise WelcomeActivity starts first,
                // and only then are ActivityManager cleared and the stored info deleted.
                if (App.app.token.isNotEmpty()) {
                    "登录信息过期，请重新登录".showToast()
                    startActivity(WelcomeActivity::class.java)
                    ActivityManager.clearAll()
                    App.app.deleteInfo()
                }
            }
            else -> {
                // Errors of any other type reach the user only through the callback's null.
                e.logE("error")
            }
        }
    }
}
