/*
 * Base fragment that builds its root view, runs subclass setup once, and offers loading-state and
 * dialog helpers. onCreateView can place the subclass layout under a QMUI top bar inside
 * fragment_base. It can also register with EventBus and wrap the root in a LoadSir layout.
 * onActivityCreated then runs initView, initData and initListener in that order and opens the
 * lazy-load gate. setUserVisibleHint also drives that gate, so lazyLoad runs once, when the view
 * is prepared and the fragment is visible.
 */
package com.velvarel.base.basex

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.annotation.UiThread
import com.velvarel.base.R
import com.velvarel.base.layout.ErrorCallback
import com.velvarel.base.layout.LoadingCallback
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.Convertor
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.qmuiteam.qmui.arch.QMUIFragment
import com.qmuiteam.qmui.util.QMUIResHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import org.greenrobot.eventbus.EventBus

/**
 *描述：基类QMUIFragment
 */
abstract class BaseFragment : QMUIFragment() {
    /** 获得全局Activity */
    lateinit var act: Activity protected set


    /**
     * Becomes true only after the setup in onActivityCreated, so a visible hint that arrives
     * earlier cannot start lazyLoad before the views exist.
     */
    private var isPerepared: Boolean = false

    /**
     * Guards onActivityCreated, so a later call on the same instance skips all setup, including
     * the status bar and the act assignment.
     */
    private var isInit: Boolean = false
    /**
     * Makes lazyLoad run at most once per instance, even if visibility toggles false and then true
     * again.
     */
    private var isLazyLoaded: Boolean = false

    /**LoadSir 替换view的控制，由replaceView初始化*/
    protected lateinit var loadService: LoadService<Any>

    /**LoadSir实现fragment快速切换*/
    protected lateinit var loadFragment: LoadService<Any>

    @LayoutRes
    abstract fun layoutId(): Int
    abstract fun initTop(top: QMUITopBarLayout)
    abstract fun initListener()
    abstract fun initData()
    abstract fun initView()
    abstract fun needTop(): Boolean

    open fun needLazy(): Boolean {
        return false
    }

    /** 是否是用EventBus库*/
    open fun registerEvent(): Boolean {
        return false
    }

    /**
     * The steps run in this order: build the content with an optional top bar, register with
     * EventBus, then optionally wrap the result with LoadSir.
     */
    override fun onCreateView(): View {
        var rootView: View
        /** 如果需要toolBar*/
        if (needTop()) {
            // getView passes the parent only so the layout params resolve; nothing is attached, so
            // both children are added by hand below.
            rootView = getView(R.layout.fragment_base)
            /** 获取原布局文件*/
            val contentView = getView(layoutId(), rootView.findViewById<QMUIWindowInsetLayout>(R.id.inset))
            /** 内容布局让出标题栏的高度*/
            val lp = FrameLayout.LayoutParams(contentView.layoutParams)
            // The top margin equals the theme's top bar height, so the content starts just under
            // the bar.
            lp.topMargin = QMUIResHelper.getAttrDimen(context, R.attr.qmui_topbar_height)
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT
            contentView.layoutParams = lp
            contentView.setFitsSystemWindows(true)
            /** 标题栏*/
            val topBar = QMUITopBarLayout(context)
            topBar.setFitsSystemWindows(true)
            rootView.findViewById<QMUIWindowInsetLayout>(R.id.inset).addView(contentView)
            // Adding the bar after the content puts it above the content in drawing order.
            rootView.findViewById<QMUIWindowInsetLayout>(R.id.inset)
                .addView(
                    topBar,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            /** 初始化标题栏*/
            initTop(topBar)
        } else {
            rootView = getView(layoutId())
        }
        // This registration is paired with the unregister in onDestroy, so registerEvent must
        // return the same value both times.
        if (registerEvent()) {
            /** 注册EventBus*/
            EventBus.getDefault().register(this)
        }
        if (isLoadSir()) {
            loadFragment = LoadSir.getDefault().register(rootView, Callback.OnReloadListener {
                /** 重新加载事件*/
                againLoad()
            }) as LoadService<Any>
            // The LoadSir layout wraps the original root, so it becomes the view the fragment
            // returns. Its reload click calls againLoad.
            rootView = loadFragment.loadLayout
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isInit) {
            // The status bar is set to light mode, with dark icons, each time setup runs.
            setStartBarBlack()
            act = baseFragmentActivity
            initView()
            initData()
            initListener()
            isInit = true
            isPerepared = true
            canLazyLoad()
        }

    }

    /** 设置QMUI状态栏*/
    fun setStartBarBlack(){
        QMUIStatusBarHelper.setStatusBarLightMode(baseFragmentActivity)
    }
    fun setStartBarWhite(){
        QMUIStatusBarHelper.setStatusBarDarkMode(baseFragmentActivity)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        canLazyLoad()
    }

    /**
     * Example: the hint is true before onActivityCreated, so isPerepared is false and nothing
     * runs. onActivityCreated then calls this method, and lazyLoad fires.
     */
    private fun canLazyLoad() {
        if (getUserVisibleHint() && isPerepared && !isLazyLoaded) {
            isLazyLoaded = true
            lazyLoad()
        }
    }

    /**
     * 懒加载
     */
    @UiThread
    abstract fun lazyLoad()

    /**
     * EventBus is released in onDestroy, not onDestroyView, so registration lasts as long as the
     * fragment instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (registerEvent()) {
            /** 取消EventBus*/
            EventBus.getDefault().unregister(this)
        }
    }


    open fun isLoadSir(): Boolean {
        return false
    }

    /**
     * LoadSir 快速替换view
     * 如果需要支持fragment， 在对应的父布局 添加
     * <com.kingja.loadsir.core.LoadLayout>
     *      <FrameLayout/>
     * </>
     * @param v 替换的view
     * @param onNext 处于错误状态时点击重新加载的回调
     * @param onResult 数据不为空时的回调
     *
     */
    fun <T> replaceView(v: View, onNext: () -> Unit, onResult: (T?) -> Unit) {
        // Each call builds its own LoadSir with only the loading and error states, and it replaces
        // any earlier loadService.
        val loadsir = LoadSir.Builder()
            .addCallback(LoadingCallback())
            .addCallback(ErrorCallback())
            .build()
        /** 替换view*/
        loadService = loadsir.register(v, Callback.OnReloadListener {
            /** 重新加载事件*/
            val currentCallback = loadService.currentCallback
            // A reload click during loading is ignored. A click in the error state switches to
            // loading and asks the caller to fetch again through onNext.
            if (currentCallback == LoadingCallback::class.java) {
            } else if (currentCallback == ErrorCallback::class.java) {
                loadService.showCallback(LoadingCallback::class.java)
                onNext()
            }
        }, Convertor<T> { result ->
            if (result == null) {
                ErrorCallback::class.java
            } else {
                onResult(result)
                SuccessCallback::class.java
            }
        }) as LoadService<Any>
        // The replaced view starts in the loading state until a result is supplied.
        loadService.showCallback(LoadingCallback::class.java)
    }

    /**
     * 再此添加LoadSir监听 : 不需要主动调用,
     */
    open fun againLoad() {

    }

    /**
     * 获取View (可以绑定到new ViewGroup上)
     */
    fun getView(layoutId: Int, root: ViewGroup? = null): View {
        // The view is never attached to root, and the default root is null.
        return LayoutInflater.from(context).inflate(layoutId, root, false)
    }

    /**
     * init tip
     */
    private var tipDialog: QMUITipDialog? = null
    /**
     * Holds the message of the last dialog built, so the same message reuses that dialog instead
     * of building a new one.
     */
    private var tipMsg: String = ""
    /** 显示loadingDialog*/
    fun showTipDialog(msg: String = "请稍等"): QMUITipDialog {
        // A dialog that is already showing is returned as is, even if msg differs from its text.
        tipDialog?.apply {
            if (isShowing) {
                return this
            }
        }
        // Example: showTipDialog("A") builds a dialog, and after hiding it, showTipDialog("A")
        // shows the same one again. showTipDialog("B") builds a new one instead.
        if (tipMsg != msg) {
            tipDialog = QMUITipDialog.Builder(activity)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(msg)
                    .create()
            tipDialog!!.setCanceledOnTouchOutside(false)
            tipDialog!!.show()
        } else {
            tipDialog!!.show()
        }
        tipMsg = msg
        return tipDialog!!
    }

    /** 隐藏loadingDialog*/
    fun hideTipDialog() {
        // Only the dialog from the latest showTipDialog call is dismissed.
        tipDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }

    /**
     * init dialog
     */
    private var messageDialog: QMUIDialog? = null

    /** choose Dialog*/
    fun showChoiseAlertDialog(
        title: String,
        msg: String,
        leftStr: String = "确定",
        rightStr: String = "取消",
        left: () -> Unit
    ) {
        // Each call builds a new dialog and replaces messageDialog, so hindeAlertDialog acts only
        // on the most recent one.
        messageDialog = QMUIDialog.MessageDialogBuilder(activity)
            .setTitle(title)
            .setMessage(msg)
            .addAction(0, leftStr,
                QMUIDialogAction.ACTION_PROP_POSITIVE, QMUIDialogAction.ActionListener { dialog, index ->
                    dialog.dismiss()
                    // The dialog is dismissed before the caller's action runs. The right button
                    // only dismisses.
                    left()
                })
            .addAction(
                0, rightStr,
                QMUIDialogAction.ACTION_PROP_NEGATIVE, QMUIDialogAction.ActionListener { dialog, index ->
                    dialog.dismiss()
                })
            .create()
        // Touching outside the dialog does not close it, so it stays open until a button is
        // pressed or it is dismissed in code.
        messageDialog!!.setCanceledOnTouchOutside(false)
        messageDialog!!.show()
    }

    /** 隐藏AlertDialog*/
    fun hindeAlertDialog() {
        messageDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }
}
