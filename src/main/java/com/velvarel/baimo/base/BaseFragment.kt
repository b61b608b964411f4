/*
 * A base fragment that can wrap its layout in a LoadSir load service, routes Rx errors to the
 * hosting BaseActivity's showError, and reports page start and end to MobclickAgent. All
 * subscriptions go into disposable, which onDestroy clears.
 */
package com.velvarel.baimo.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.umeng.analytics.MobclickAgent

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

abstract class BaseFragment : com.velvarel.base.base.BaseFragment() {
    /**
     * Assigned only when isLoadSir returns true. Reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var loadFragment: LoadService<Any>
    abstract fun getLayoutId(): Int
    protected val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(getLayoutId(), null, false)
        return if (isLoadSir()) {
            // LoadSir's reload callback goes to againLoad, which subclasses override to retry.
            loadFragment = LoadSir.getDefault().register(v, {
                againLoad()
            })
            loadFragment.loadLayout
        } else {
            v
        }
    }

    open fun isLoadSir() = false

    open fun againLoad() {

    }


    @JvmName("onResultOf")
    fun <T> onResult(observable: Observable<T>, data: (T?) -> Unit) = observable.onResult(data)

    fun <T> Observable<T>.onResult(data: (T?) -> Unit) {
        this.subscribe({
            data(it)
        }, {
            data(null)
            (act as BaseActivity).showError(it)
        }).addTo(disposable)
    }

    /**
     * last runs on both success and error, before data. Unlike the single-callback form, data is
     * never called with null here.
     */
    fun <T> Observable<T>.onResult(last: () -> Unit, data: (T?) -> Unit) {
        this.subscribe({
            last()
            data(it)
        }, {
            last()
            (act as BaseActivity).showError(it)
        }).addTo(disposable)
    }

    override fun onResume() {
        super.onResume()
        // onPageStart here and onPageEnd in onPause use the same class name, so each visible
        // period is counted once.
        MobclickAgent.onPageStart(this::class.java.name) //页面统计开始
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(this::class.java.name)//页面统计结束
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }
}
