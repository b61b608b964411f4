/*
 * Adapts two icon resource ids and a title to the tab layout's CustomTabEntity, returning each
 * unchanged from its getter.
 */
package com.velvarel.baimo.model

import com.flyco.tablayout.listener.CustomTabEntity

class MainBottomTabEntity(
    private val unselectIcon: Int,
    private val selectIcon: Int,
    private val title: String
) : CustomTabEntity {
    override fun getTabUnselectedIcon() = unselectIcon

    override fun getTabSelectedIcon() = selectIcon

    override fun getTabTitle() = title
}
