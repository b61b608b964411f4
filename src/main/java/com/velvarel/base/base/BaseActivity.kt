/*
 * Base activity that adds LoadSir placeholder handling and short launch helpers on top of the
 * dialog support in BaseUIActivity. replaceView wraps a view with loading and error screens and
 * starts on loading. A later showWithConvertor result picks success or error, and tapping the
 * error screen goes back to loading and reruns the caller's request. The init hooks are empty
 * defaults for subclasses to override.
 */
package com.velvarel.base.base

import android.app.Activity
import android.content.Intent
import android.view.View
import com.velvarel.base.layout.ErrorCallback
import com.velvarel.base.layout.LoadingCallback
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

abstract class BaseActivity : BaseUIActivity() {


    /**
     * Set only by replaceView, and each call replaces it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var loadService: LoadService<Any>


    /**
     * 用于占位布局的替换
     * @param onResult 替换成功后回调的事件
     * @param v 占位View,如果是Activity 就传decorView
     * @param onNext 用户逻辑操作
     */
    fun <T> View.replaceView(onNext: () -> Unit, onResult: (T) -> Unit) {
        loadService = LoadSir.Builder()
                .addCallback(LoadingCallback())//加载布局
                .addCallback(ErrorCallback())//失败布局
                .build()
                .register(this, {
                    // Taps only count on the error screen, which switches back to loading before
                    // onNext runs, so a second tap while reloading is ignored.
                    if (loadService.currentCallback != LoadingCallback::class.java)//如果当前是加载布局 点击无效
                    {
                        if (loadService.currentCallback == ErrorCallback::class.java) {//如果是失败布局 点击在加载
                            loadService.showCallback(LoadingCallback::class.java)
                            onNext()//用户逻辑
                        }
                    }
                }, { t: T? ->
                    if (t != null) {//转换成功
                        // Gets the data passed to loadService.showWithConvertor; non-null data
                        // goes to onResult and shows the success layout, while null shows the
                        // error screen.
                        onResult(t)
                        SuccessCallback::class.java//成功布局
                    } else
                        ErrorCallback::class.java

                })
        loadService.showCallback(LoadingCallback::class.java)//默认显示加载布局

    }

    open fun initData() {}
    open fun initView() {}
    open fun initListener() {}
    /**
     * Light status bar mode draws dark icons, which is why this is the "black" variant;
     * setStartBarWhite does the reverse.
     */
    fun setStartBarBlack() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
    }
    fun setStartBarWhite() {
        QMUIStatusBarHelper.setStatusBarDarkMode(this)
    }
    /**
     * 简化开启Activity
     * @param clazz 跳转界面
     * @param putData 跳转时携带数据 可不填
     */
    fun Activity.startActivity(clazz: Class<out Activity>, putData: (Intent) -> Unit) {
        val intent = Intent(this, clazz)
        putData(intent)
        this.startActivity(intent)
    }

    /**
     * Renamed on the JVM because otherwise it would compile to the same signature as the
     * Activity.startActivity extension above.
     */
    @JvmName("startActivityOf")
    fun startActivity(activity: Activity, clazz: Class<out Activity>, putData: (Intent) -> Unit = {}) = activity.startActivity(clazz, putData)

    fun Activity.startActivity(clazz: Class<out Activity>) {
        this.startActivity(clazz, {})
    }

    /**
     * 简化开启Activity For result
     * @param clazz 跳转界面
     * @param requestCode 返回code
     * @param putData 跳转时携带数据 可不填
     */
    fun Activity.startActivityForResult(clazz: Class<out Activity>, requestCode: Int, putData: Intent.() -> Unit) {
        val intent = Intent(this, clazz)
        putData(intent)
        this.startActivityForResult(intent, requestCode)
    }

    fun Activity.startActivityForResult(clazz: Class<out Activity>, requestCode: Int) {
        this.startActivityForResult(clazz, requestCode, {})
    }

}
