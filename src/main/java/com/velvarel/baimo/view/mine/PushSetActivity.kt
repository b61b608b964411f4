/*
 * Builds a screen with two notification switches, one for private chat messages and one for posts
 * from followed users, and keeps each in step with both the server and the first record of
 * Cache.push. initGroupListView creates the rows and binds the two lateinit switches, initListener
 * attaches the server-update handlers, and getData sets the starting positions from the cache or,
 * if the cache is empty, from the network. The server takes 1 for on and 2 for off, while the
 * cached record stores 1 for on and 0 for off.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.view.LayoutInflater
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.model.Cache
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView
import com.suke.widget.SwitchButton

/**
 * @释义: 推送设置
 */
class PushSetActivity : BaseActivity() {
    override fun getContextViewId() = R.layout.activity_push_set

    /**
     * Both switches are assigned only inside initGroupListView, so reading them earlier throws an
     * uninitialized-property exception.
     */
    private lateinit var chatSwitch: SwitchButton
    private lateinit var dynamicSwitch: SwitchButton
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<QMUITopBarLayout>(R.id.top).setTitle("系统推送")
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener { finish() }
        // Must run before initListener and getData, since both of those read the lateinit
        // switches.
        initGroupListView()
        initListener()

        getData()
    }

    //初始化监听
    override fun initListener() {
        super.initListener()
        // Sends 1 when switched on and 2 when switched off, and disables the switch until the
        // reply arrives so a second change cannot start while one request is pending.
        chatSwitch.setOnCheckedChangeListener { view, isChecked ->
            view.isEnabled = false
            DataRetrofit.updateIntimity(if (isChecked) 1 else 2)
                .onResult {
                    view.isEnabled = true
                    // A null result counts as failure: the switch is flipped back to its previous
                    // position.
                    if (it == null) {
                        "修改失败".showToast()
                        // Set back at once: the animated toggle would report the change again.
                        view.setEnableEffect(false)
                        view.isChecked = !isChecked
                        view.setEnableEffect(true)
                    }
                    // Reads view.isChecked after any revert, so the cache records what is actually
                    // shown: a successful switch-on stores 1, while a failed switch-on is reverted
                    // to off and stores 0.
                    if (Cache.push.isNotEmpty()) {
                        Cache.push[0].intimityType = if (view.isChecked) 1 else 0
                        Cache.push[0].saveOrUpdate("id=?", Cache.push[0].id.toString())
                    }
                }
        }

        // Follows the same request, revert and cache-mirror flow as the chat switch, but for
        // dynamicType.
        dynamicSwitch.setOnCheckedChangeListener { view, isChecked ->
            view.isEnabled=false
            DataRetrofit.updateDynamicType(if (isChecked) 1 else 2)
                .onResult {
                    view.isEnabled=true
                    if (it == null) {
                        "修改失败".showToast()
                        view.setEnableEffect(false)
                        view.isChecked = !isChecked
                        view.setEnableEffect(true)
                    }
                    if (Cache.push.isNotEmpty()) {
                        Cache.push[0].dynamicType = if (view.isChecked) 1 else 0
                        Cache.push[0].saveOrUpdate("id=?", Cache.push[0].id.toString())
                    }
                }
        }
    }

    private fun getData() {
        // A cached record takes precedence, so no request is made when one exists, and the tip
        // dialog is shown only for the network path.
        if (Cache.push.isNotEmpty()) {
            chatSwitch.isChecked = Cache.push[0].intimityType == 1
            dynamicSwitch.isChecked = Cache.push[0].dynamicType == 1
        } else {
            showTipDialog()
            DataRetrofit.getIntimity().onResult {
                hideTipDialog()
                // On a null reply the switches keep their inflated default positions and no
                // message is shown.
                if (it != null) {
                    it.save()
                    chatSwitch.isChecked = it.intimityType == 1
                    dynamicSwitch.isChecked = it.dynamicType == 1
                }
            }
        }
    }


    private fun initGroupListView() {
        val groupListView = findViewById<QMUIGroupListView>(R.id.groupListView)
        // Each row carries a custom accessory view inflated from switch_button, and each row's
        // click handler is empty, so only the switch itself responds to the user.
        QMUIGroupListView.newSection(this)
            .addItemView(
                groupListView.createItemView("私聊消息").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM
                    addAccessoryCustomView(
                        LayoutInflater.from(this@PushSetActivity).inflate(R.layout.switch_button, null, false)
                            .apply {
                                chatSwitch = findViewById(R.id.switch_bt)
                            }
                    )
                }
            ) {

            }
            .addItemView(
                groupListView.createItemView("动态发布 (已关注)").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CUSTOM
                    addAccessoryCustomView(
                        LayoutInflater.from(this@PushSetActivity).inflate(R.layout.switch_button, null, false)
                            .apply {
                                dynamicSwitch = findViewById(R.id.switch_bt)
                            }
                    )
                }
            ) {
            }
            .addTo(groupListView)

    }
}
