/*
 * Drives press-to-record on the voice button. A press with canSartAudio set shows the recorder
 * dialog and starts AudioManager recording into a folder named after the package on external
 * storage. It also starts a thread running mGetVoiceLevelRunnable and sets isTime, so the release
 * calls finishAudio. Without canSartAudio the press only calls startAudio. A cancelled gesture
 * clears the recording state and discards the clip.
 */
package com.velvarel.baimo.view.login

import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.callenia.utils.utils.asResString
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.common.AudioManager
import com.velvarel.baimo.common.DialogRecorder
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import java.io.File

class VoiceTouchListener(private val activity: EditInfoActivity): View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {

        when (event.action){
            MotionEvent.ACTION_DOWN -> {
                if (activity.canSartAudio) {

                    val voiceButton = activity.findViewById<QMUIRoundButton>(R.id.voice_btn)
                    voiceButton.setText("松开结束录音")

                    // The recorder dialog is created once and reused on later presses.
                    activity.dialog = activity.dialog ?: DialogRecorder(activity)
                    activity.dialog!!.showRecordingDialog();

                    activity.isRecording = true;
                    AudioManager.prepareAudio(Environment.getExternalStorageDirectory().absolutePath + "/" +
                            App.app.packageName + "/") {
                        // The delete icon is shown only when the recorded file exists on disk.
                        val currentFilePath = AudioManager.currentFilePath
                        if (currentFilePath != null) {
                            if (File(currentFilePath).exists()) {
                                activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.VISIBLE
                            } else {
                                activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.INVISIBLE
                            }
                        }
                    }

                    Thread(activity.mGetVoiceLevelRunnable).also { activity.voiceThread = it }.start()
                    activity.isTime = true

                }else {

                    // This press only asks for the permissions; its release finishes nothing.
                    activity.isTime = false
                    activity.startAudio();

                }
            }
            MotionEvent.ACTION_UP -> if (activity.isTime) {

                activity.finishAudio()

            }
            MotionEvent.ACTION_CANCEL -> {
                    activity.dialog?.dismissDialog();
                    activity.isRecording = false;
                    // Resetting mTime and isRecording returns the recording state to its idle
                    // values for the next press.
                    activity.mTime = 0f;
                    val voiceButton = activity.findViewById<QMUIRoundButton>(R.id.voice_btn)
                    voiceButton.setText(asResString(R.string.publish_voice))

                    AudioManager.cancel()

                    activity.findViewById<ImageView>(R.id.audio_delete).visibility = View.GONE

                    showToast("您取消了录音")
                }
            }


        // Returning true consumes the press, which Android needs before it will send the gesture's
        // later up and cancel events to this listener.
        return true

    }

}
