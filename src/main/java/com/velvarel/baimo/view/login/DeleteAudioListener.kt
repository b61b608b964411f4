package com.velvarel.baimo.view.login

import android.view.View
import android.widget.ImageView
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.common.AudioManager
import com.velvarel.network.network.DataRetrofit
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import java.io.File

class DeleteAudioListener(private val activity: EditInfoActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        // With no current clip the click does nothing.
        val path = AudioManager.currentFilePath ?: return
        if (path.contains("http://")){
            if (AudioManager.currentFilePath == null) return
            activity.showChoiseAlertDialog("删除语音", "是否删除语音", "确定", "取消") {
                activity.onResult(DataRetrofit.voice()) {
                    if (it != null) {
                        // The deleted clip is no longer the current voice.
                        AudioManager.cancel()
                        showToast("删除成功")
                        activity.findViewById<QMUIRoundButton>(R.id.voice_btn).visibility = View.VISIBLE
                        activity.findViewById<QMUILinearLayout>(R.id.lis_btn).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.GONE

                        activity.findViewById<QMUIRoundButton>(R.id.voice_btn).setText(asResString(R.string.publish_voice))
                    }
                }
            }
            return
        }
        // A failed local delete leaves AudioManager's state as it was and keeps the delete icon
        // visible, so the user can try again.
        if (File(path).delete()) {
            AudioManager.cancel()
            activity.findViewById<QMUIRoundButton>(R.id.voice_btn).visibility = View.VISIBLE
            activity.findViewById<QMUILinearLayout>(R.id.lis_btn).visibility = View.GONE
            activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.GONE
        }else{
            showToast("删除失败")
            activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.VISIBLE
        }
    }
}
