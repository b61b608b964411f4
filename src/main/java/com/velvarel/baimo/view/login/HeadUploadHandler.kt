/*
 * Receives the result of a head image upload, where null means the upload failed. A non-null URL
 * is saved through DataRetrofit.headPortrait, and the tip dialog closes whatever the reply is.
 * Only a non-null reply updates Cache.userInfo, refreshes the app's user info and posts an
 * UpdateData event with head set.
 */
package com.velvarel.baimo.view.login

import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.model.Cache
import com.velvarel.network.network.DataRetrofit
import org.greenrobot.eventbus.EventBus

class HeadUploadHandler(private val activity: EditInfoActivity): (String?)->Unit {

    override fun invoke(url: String?) {

        if (url != null) {
            activity.onResult(DataRetrofit.headPortrait(url)){
                activity.hideTipDialog()

                if (it == null) return@onResult

                Cache.userInfo!!.url = url
                App.app.updateUserInfo()
                EventBus.getDefault().post(EditInfoActivity.UpdateData().also { data -> data.head = true })
                showToast("上传成功")
            }
        }else{
            activity.hideTipDialog()
            showToast("上传异常，请重试")
        }

    }

}
