/*
 * Shared string constants: category names, verification-code types, and list and media type keys.
 */
package com.velvarel.network.network

object NetConstant {


    const val SKILL = "skill"
    const val EXPECTEDTYPE = "expectedType"
    const val DATINGPEOGRAM = "datingProgram"
    const val PROFESSION = "profession"


    // 1：登录，2：注册，3：忘记密码
    const val LOGIN = "1"
    const val REGISTER = "2"
    const val FROGETPWD = "3"
    /**
     * Adds code 5, which is not in the code list above.
     */
    const val UPDATEPOHONE = "5"
    const val serviceMyList = "serviceMyList"
    const val serviceAllList = "serviceAllList"
    const val bmlg_img = "bmlg_img"
    const val bmlg_video = "bmlg_video"


}
