/*
 * Process-wide singleton of mutable state: common and user info start null, while ids and push
 * start empty.
 */
package com.velvarel.baimo.model

import com.velvarel.network.model.IntimityModel
import com.velvarel.network.model.SimpleInfo
import com.velvarel.network.model.UserCommonInfoVo

object Cache {
    var commonInfoVo: UserCommonInfoVo? = null
    /**
     * 用户个人信息
     */
    var userInfo: SimpleInfo? = null
    var ids = HashSet<String>()
    var push = arrayListOf<IntimityModel>()
}
