/*
 * Base fragment for lazy loading, where work in lazyLoad runs only once the view exists and the
 * fragment is marked visible. onActivityCreated casts the host to BaseActivity, runs init,
 * initView, initData and initListener in that order, and then checks visibility.
 * setUserVisibleHint repeats the check whenever visibility changes. isInit and isLoad carry state
 * between those calls, and onDestroyView clears them. Launch helpers go through the host activity,
 * and replaceView mirrors the activity version.
 */
package com.velvarel.base.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.velvarel.base.layout.ErrorCallback
import com.velvarel.base.layout.LoadingCallback
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

abstract class BaseFragment : Fragment() {

    protected lateinit var loadService: LoadService<Any>
    lateinit var act: BaseActivity
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws ClassCastException if the host activity is not a BaseActivity.
        act = (activity as BaseActivity)
        isInit = true
        init()
        initView()
        initData()
        initListener()
        isCanLoadData()
    }

    /**
     * 简化开启Activity
     * @param clazz 跳转界面
     * @param putData 跳转时携带数据 可不填
     */
    fun Fragment.startActivity(clazz: Class<*>, putData: Intent.() -> Unit) {
        val intent = Intent(act, clazz)
        putData(intent)
        act.startActivity(intent)
    }

    /**
     * Reified form: startActivity<Target>() passes Target::class.java to the extension above, with
     * an empty putData by default.
     */
    inline fun <reified T : Activity> startActivity(noinline putData: (Intent) -> Unit = {}) = startActivity(T::class.java, putData)

    fun Fragment.startActivity(clazz: Class<*>) {
        this.startActivity(clazz, {})
    }

    /**
     * 简化开启Activity For result
     * @param clazz 跳转界面
     * @param requestCode 返回code
     * @param putData 跳转时携带数据 可不填
     */
    fun Fragment.startActivityForResult(clazz: Class<*>, requestCode: Int, putData: Intent.() -> Unit) {
        val intent = Intent(act, clazz)
        putData(intent)
        // Started through the host activity, so the result reaches the activity's
        // onActivityResult, not this fragment's.
        act.startActivityForResult(intent, requestCode)
    }

    fun Fragment.startActivityForResult(clazz: Class<*>, requestCode: Int) {
        this.startActivityForResult(clazz, requestCode, {})
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This can run before onActivityCreated, for example when a pager sets the hint on a fresh
        // fragment; isInit is still false then, so the check is skipped and onActivityCreated
        // repeats it.
        this.isCanLoadData()
    }


    protected var isLoad: Boolean = false
    protected var isInit: Boolean = false
    open fun init() {}
    open fun initData() {}
    open fun initView() {}
    open fun initListener() {}
    protected fun stopLoad() {

    }


    private fun isCanLoadData() {

        // Example: hint true, then the view is created, so lazyLoad runs from onActivityCreated;
        // hint false later calls stopLoad because isLoad is true; hint true again runs lazyLoad
        // again, as isLoad is not checked before it.
        if (!isInit) {
            return
        } else {
            if (userVisibleHint) {
                lazyLoad()
                isLoad = true
            } else {
                if (isLoad) {
                    this.stopLoad()
                }
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing both flags sends a recreated view through the full init and lazyLoad path
        // again.
        this.isInit = false
        this.isLoad = false
    }

    abstract fun lazyLoad()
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
                    if (loadService.currentCallback != LoadingCallback::class.java)//如果当前是加载布局 点击无效
                    {
                        if (loadService.currentCallback == ErrorCallback::class.java) {//如果是失败布局 点击在加载
                            loadService.showCallback(LoadingCallback::class.java)
                            onNext()//用户逻辑
                        }
                    }
                }, { t: T? ->
                    if (t != null) {//转换成功
                        onResult(t)
                        SuccessCallback::class.java//成功布局
                    }else
                    ErrorCallback::class.java

                })
        loadService.showCallback(LoadingCallback::class.java)//默认显示加载布局

    }

}
