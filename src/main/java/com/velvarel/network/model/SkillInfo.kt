/*
 * Mutable skill record whose strings default to empty and whose Int sort and status default to 0.
 */
package com.velvarel.network.model

/**
 * fa is typed Any? and starts null, so readers must cast and null-check it.
 */
class SkillInfo {
    /**
     *  排序
     */
    var sort: Int = 0

    /**
     * 技能名称
     */
    var name: String = ""

    /**
     * 技能颜色
     */
    var color: String = ""

    /**
     * 父节点
     */
    var fa: Any? = null

    /**
     * 技能id
     */
    var skillIds: String = ""

    /**
     * 技能状态
     */
    var status: Int = 0

    /**
     * 记录id
     */
    var id: String = ""

    /**
     * 技能图标
     */
    var url: String = ""
}
