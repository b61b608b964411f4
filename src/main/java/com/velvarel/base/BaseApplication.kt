/*
 * Sets up the app-wide LoadSir placeholder screens (error, empty, loading and timeout), with
 * loading as the default, when initBase is called.
 */
package com.velvarel.base

import android.app.Application
import com.velvarel.base.layout.EmptyCallback
import com.velvarel.base.layout.ErrorCallback
import com.velvarel.base.layout.LoadingCallback
import com.velvarel.base.layout.TimeoutCallback
import com.kingja.loadsir.core.LoadSir

open class BaseApplication : Application() {

    /**
     * commit() stores this builder as LoadSir's default configuration, so it has to run before any
     * LoadSir.getDefault() registration relies on these callbacks.
     */
    fun initBase() {
        //初始加载布局
        LoadSir.beginBuilder()
                .addCallback(ErrorCallback())//网络请求错误界面
                .addCallback(EmptyCallback())//空布局界面
                .addCallback(LoadingCallback())//正在加载界面
                .addCallback(TimeoutCallback())//超时界面
                .setDefaultCallback(LoadingCallback::class.java)//设置默认界面
                .commit()
    }
}
