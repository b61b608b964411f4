package com.velvarel.baimo.common

import android.media.MediaRecorder
import java.io.File
import java.util.UUID

//音频的一个工具类
object AudioManager {
    private var mMediaRecorder: MediaRecorder? = null
    private var isPrepare: Boolean = false
    var mAudioStateListener: AudioStateListener? = null
    var currentFilePath: String? = null


    interface AudioStateListener {
        fun wellPrepared()
    }

    fun setOnAudioStateListener(listener: AudioStateListener) {
        mAudioStateListener = listener
    }

    fun prepareAudio(mDir: String, listener: () -> Unit) {
        // A recorder still held from an earlier take is let go before a new one replaces it.
        release()
        try {
            // Reset first so a failed start leaves isPrepare false, and the listener is then never
            // called.
            isPrepare = false
            val dir = File(mDir)
            if (!dir.exists())
                dir.mkdirs()
            val fileName = generateFileName()
            val file = File(dir, fileName)
            currentFilePath = file.absolutePath
            val mediaRecorder = MediaRecorder()
            // Stored at once, so a failure below releases it in the catch.
            mMediaRecorder = mediaRecorder
            //设置输出文件
            mediaRecorder.setOutputFile(file.absolutePath)
            //设置音频源为麦克风
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            //设置音频格式
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder.prepare()
            mediaRecorder.start()
            isPrepare = true
            listener()
        } catch (e: Exception) {
            e.printStackTrace()
            release()
        }

    }

    private fun generateFileName(): String {
        return UUID.randomUUID().toString() + ".amr"
    }

    /**
     * 获取分贝等级
     *
     * @return
     */
    fun getVoiceLevel(): Int {
        var db = 0.0
        try {
            // If no recorder is held (none started yet, or released), this throws and the catch
            // leaves db at 0, giving level 1.
            db = mMediaRecorder!!.maxAmplitude / 1.0
            if (db > 1) {
                // For example, an amplitude of 1000 gives 60 dB, which maps to level 4. The 16-bit
                // maximum of 32767 gives about 90.3 dB.
                db = 20 * Math.log10(db)

            }
        } catch (e: Exception) {
        }
        return when {
            db < 44 -> 1
            db < 52 -> 2
            db < 60 -> 3
            db < 68 -> 4
            db < 76 -> 5
            db < 84 -> 6
            db < 92 -> 7
            db < 100 -> 8
            else -> 1
        }

    }

    fun release() {
        val recorder = mMediaRecorder
        if (recorder != null) {
            recorder.setOnErrorListener(null)
            recorder.setOnInfoListener(null)
            recorder.setPreviewDisplay(null)

            try {
                // stop() throws if nothing was recorded yet. That failure is only printed, so
                // cancel still deletes the file.
                recorder.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Frees the recorder's native resources and the microphone.
            recorder.release()
            mMediaRecorder = null
        }
    }

    /**
     * 取消录音
     */
    fun cancel() {
        // Stop first so the recorder is no longer writing when the partial file is deleted.
        release()
        val filePath = currentFilePath
        if (filePath != null) {
            File(filePath).delete()
            currentFilePath = null
        }
    }

}
