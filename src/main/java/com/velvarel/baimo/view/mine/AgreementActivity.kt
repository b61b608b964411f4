/*
 * Shows the user-agreement screen: a top bar with a back button and one section of two chevron
 * rows. Each row opens ServiceDetailActivity with a different isService flag.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.view.h5.ServiceDetailActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView

class AgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<QMUITopBarLayout>(R.id.top).setTitle("用户协议")
        findViewById<QMUITopBarLayout>(R.id.top).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        initGroupListView()
    }

    private fun initGroupListView() {
        // newSection builds a detached section. Rows are added to it first, and addTo attaches the
        // whole section to the groupListView only at the end.
        val groupListView = QMUIGroupListView.newSection(this)
        groupListView.addItemView(
            findViewById<QMUIGroupListView>(R.id.groupListView)
                .createItemView("百陌APP许可及服务协议").apply {
                    accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
                }) {
            // The two rows launch the same activity, and the isService boolean extra is the only
            // thing that tells them apart.
            startActivity(ServiceDetailActivity::class.java) {
                it.putExtra("isService", false)
            }
        }.addItemView(findViewById<QMUIGroupListView>(R.id.groupListView)
            .createItemView("百陌APP隐私政策").apply {
                accessoryType = QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
            }) {
            startActivity(ServiceDetailActivity::class.java) {
                it.putExtra("isService", true)
            }
        }.addTo(findViewById<QMUIGroupListView>(R.id.groupListView))
    }

    override fun getContextViewId() = R.layout.activity_agreement
}
