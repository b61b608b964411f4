/*
 * Builds the settings screen: a push-settings entry, the phone and password rows, an image-cache
 * clear row and the agreement row. The phone row's detail text comes from DataRetrofit.phone, and
 * it is fetched again whenever an UpdatePhoneActivity.UpdatePhone event is posted. The activity
 * registers with EventBus in onCreate and unregisters in onDestroy. Logout asks for confirmation,
 * and only after the server confirms does it wipe local data and return to the welcome screen.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.widget.Button
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.GlideCacheUtil
import com.velvarel.baimo.view.login.WelcomeActivity
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @释义: 设置页
 */
class SettingActivity : BaseActivity() {
    override fun getContextViewId() = R.layout.activity_setting
    /**
     * Assigned inside initGroupListView when the phone row is created, and later written by
     * getPhone's callback.
     */
    private lateinit var phoneItem: QMUICommonListItemView
    private lateinit var cacheItem: QMUICommonListItemView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Nothing happens when the exit call returns null. On success it clears the Glide disk
        // cache, empties Cache.ids, starts WelcomeActivity, deletes the stored info through
        // App.app and then calls ActivityManager.clearAll, in that order.
        findViewById<Button>(R.id.exit).setOnClickListener {
            showChoiseAlertDialog("退出登录", "退出后消息不能保存，要退出吗?", "确定", "取消") {
                DataRetrofit.exit().onResult {
                    if (it != null) {
                        GlideCacheUtil.getInstance().clearImageDiskCache(this@SettingActivity)
                        "退出成功".showToast()
                        Cache.ids.clear()
                        startActivity(WelcomeActivity::class.java)
                        App.app.deleteInfo()
                        ActivityManager.clearAll()
                    }
                }
            }
        }
        findViewById<QMUITopBarLayout>(R.id.top).setTitle("设置")
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener { finish() }

        // initGroupListView assigns phoneItem, so it must run before getPhone, whose callback writes to
        // it.
        initGroupListView()
        getPhone()
        // The guard is needed because EventBus throws if the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * The event is delivered on the main thread. Its payload is ignored; the number is re-fetched
     * from the server instead.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    fun updatePhone(info: UpdatePhoneActivity.UpdatePhone) {
        getPhone()
    }

    private fun getPhone() {
        DataRetrofit.phone()
            .onResult {
                if (it != null) {
                    // The number is shown with a visible-only-to-self suffix, so a userTel of
                    // "123" appears as "123(仅自己可见)". A null reply leaves the previous text in
                    // place.
                    phoneItem.detailText = it.userTel + "(仅自己可见)"
                }
            }
    }

    //初始化groupListView
    private fun initGroupListView() {
        val groupListView = findViewById<QMUIGroupListView>(R.id.groupListView)
        // Each newSection call adds a separate visual group, and the four groups appear in the
        // order they are added.
        QMUIGroupListView.newSection(this)
            .addItemView(
                groupListView.createItemView("系统推送设置").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }
            ) {
                startActivity(PushSetActivity::class.java)
            }
            .addTo(groupListView)

        QMUIGroupListView.newSection(this)
            .addItemView(
                groupListView.createItemView("手机号").apply {
                    // This assignment is what makes phoneItem usable; getPhone is called only
                    // after initGroupListView has returned.
                    phoneItem = this
                    orientation = QMUICommonListItemView.HORIZONTAL
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }
            ) {
                startActivity(UpdatePhoneActivity::class.java)
            }
            .addItemView(
                groupListView.createItemView("修改密码").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }
            ) {

                startActivity(UpdatePwdActivity::class.java)
            }
            .addTo(groupListView)
        QMUIGroupListView.newSection(this)
            .addItemView(
                groupListView.createItemView("清除图片缓存").apply {
                    // The only place cacheItem is assigned; its click handler shows the toast and
                    // then clears the Glide disk cache.
                    cacheItem = this
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }
            ) {
                "清除成功".showToast()
                GlideCacheUtil.getInstance().clearImageDiskCache(this@SettingActivity)
            }
            .addTo(groupListView)
        QMUIGroupListView.newSection(this)
            .addItemView(
                groupListView.createItemView("用户使用协议").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }
            ) {
                startActivity(AgreementActivity::class.java)
            }
            .addTo(groupListView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This balances the registration done in onCreate, so a destroyed activity is not held by
        // EventBus and no longer receives UpdatePhone events.
        EventBus.getDefault().unregister(this)
    }

}
