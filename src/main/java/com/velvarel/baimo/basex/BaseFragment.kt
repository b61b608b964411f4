/*
 * Base fragment that runs Rx observables and reports page views to MobclickAgent analytics. Each
 * subscription made through onResult goes into the shared disposable, which onDestroy clears.
 * Every failure goes to showError: some BaseError codes get a toast or a dialog, Base401 logs the
 * user out and opens WelcomeActivity, and anything else is only logged. The startActivity
 * extensions build an explicit Intent and let the caller fill it before launching.
 */
package com.velvarel.baimo.basex

import android.app.Activity
import android.content.Intent
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.network.model.Base401
import com.velvarel.network.model.BaseError
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.umeng.analytics.MobclickAgent
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

abstract class BaseFragment : com.velvarel.base.basex.BaseFragment() {
    override fun canDragBack(): Boolean = false

    protected val disposable = CompositeDisposable()
    /**
     * Without this JvmName, this member and the extension below would both compile to
     * onResult(Observable, Function1) and clash on the JVM.
     */
    @JvmName("onResultOf")
    fun <T> onResult(observable: Observable<T>, data: (data: T?) -> Unit) = observable.onResult(data)

    /**
     * Callers must handle a null argument, since the failure path also calls the callback. The
     * subscription lives in disposable until onDestroy.
     */
    fun <T> Observable<T>.onResult(data: (data: T?) -> Unit) {
        subscribe(
            {
                data.invoke(it)
            },
            {
                // The callback runs before the error is shown, so callers can reset their state
                // even when only a dialog or logout follows.
                data.invoke(null)
                showError(it)
            }).addTo(disposable)
    }


    override fun onResume() {
        super.onResume()
        // The runtime class name is the page key, so each subclass is tracked as its own page and
        // paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(javaClass.name)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.name)
    }


    fun showError(e: Throwable) {
        if (e is BaseError) {
            when (e.code) {
                403 -> showToast("参数错误")
                500 -> showToast("500错误")
                // The dialog cannot be cancelled or dismissed by an outside touch, so only its
                // single action closes it.
                405 -> {
                    QMUIDialog.MessageDialogBuilder(context)
                        .setTitle("账户已封禁")
                        .setMessage("${e.closeReason}\t\n关注\"示例服务\"微信公众号，联系客服")
                        .addAction(0, "确定", 0) { dialog, _ -> dialog.dismiss() }
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false).create()
                        .show()
                }
                else -> showToast(e.msg)
            }
        } else if (e is Base401) {
            // With an empty token the 401 is dropped without any message.
            if (App.app.token.isNotEmpty()) {
                showToast("登录信息过期，请重新登录")
                App.app.deleteInfo()
                startActivity(Intent(act, WelcomeActivity::class.java))
                ActivityManager.clearAll()
            }

        } else {
            // Errors of any other type are only logged, so the user sees nothing.
            e.logE("error")
        }
    }

    fun Activity.startActivity(clazz: Class<out Activity>, putData: (Intent) -> Unit) {
        val intent = Intent(this, clazz)
        putData(intent)
        startActivity(intent)

    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending subscription so no callback reaches a destroyed view, and
        // the container stays usable.
        disposable.clear()
    }

    fun Activity.startActivity(clazz: Class<out Activity>) {
        startActivity(clazz) {}
    }
}
