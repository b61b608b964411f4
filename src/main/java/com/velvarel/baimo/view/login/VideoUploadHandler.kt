package com.velvarel.baimo.view.login

import com.callenia.utils.utils.showToast
import com.velvarel.network.model.UpInfo
import com.velvarel.network.network.DataRetrofit

class VideoUploadHandler(private val activity: EditInfoActivity) : (String?) -> Unit {

    override fun invoke(url: String?) {

        // A null URL means the upload failed.
        if (url == null) {
            showToast("上传失败")
            activity.hideTipDialog()
            return
        }
        // Outside registration the URL goes to the server at once. During registration it is added
        // to info as a type 2 review before upOther runs.
        if (!activity.isRegister) {
            activity.onResult(DataRetrofit.updateVoice(url)){
                if (it == null) {
                    activity.hideTipDialog()
                    showToast("上传错误")
                } else {
                    activity.upOther()
                }
            }
            return
        }
        val reviews = UpInfo.Reviews()
        reviews.type = 2
        reviews.url = url
        // reviews may be null, so the list is created on first use. A retried save replaces the
        // voice of an earlier attempt instead of adding one.
        if (activity.info.reviews == null) activity.info.reviews = ArrayList()
        activity.info.reviews!!.removeAll { it.type == 2 }
        activity.info.reviews!!.add(reviews)
        activity.upOther()
    }
}
