/*
 * Keeps one shared MediaPlayer for the whole app and drives it through a play, pause, resume and
 * release cycle. playSound creates the player or resets the existing one, loads the given path,
 * prepares it asynchronously and reports the length once it is prepared. pause and resume share
 * the isPause flag, so resume restarts only audio that pause stopped, while start restarts any
 * player that is not playing. After release the player is null, and the next playSound builds a
 * fresh one.
 */
package com.velvarel.baimo.common

import android.media.MediaPlayer
import com.callenia.utils.utils.logE
import java.io.IOException

object MediaPlayerManager {
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * True only after pause() stopped a playing track; start, resume and playSound clear it.
     */
    private var isPause: Boolean = false

    /**
     * 播放本地文件路径对应的音频，准备完成后通过 duration 回调音频时长
     */
    fun playSound(
        filePath: String, onCompletionListener: MediaPlayer.OnCompletionListener, duration: (duration: Int) -> Unit
    ) {
        try {
            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayer()
                //如果播放遇到错误
                mMediaPlayer!!.setOnErrorListener { _, _, _ -> //重置mediaplayer到未初始化状态
                    mMediaPlayer!!.reset()
                    // Returning false makes MediaPlayer also call the completion listener after
                    // the error.
                    false
                }
            } else {
                // A reused player must go back to the idle state before setDataSource will accept
                // a new path.
                mMediaPlayer!!.reset()
            }
            // A new source starts unpaused, so resume() leaves it alone.
            isPause = false
            //播放完毕监听
            mMediaPlayer!!.setOnCompletionListener(onCompletionListener)
            mMediaPlayer!!.setDataSource(filePath)
            //这里是异步方法如果是本地音频文件可以换成 mMediaPlayer.prepare()
            mMediaPlayer!!.prepareAsync()
            mMediaPlayer!!.setOnPreparedListener { mediaPlayer: MediaPlayer -> duration(mediaPlayer.getDuration()) }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            logE("IllegalArgumentException无法播放$filePath")
        } catch (e: IOException) {
            logE("IOException无法播放" + filePath)
            logE(e.message)
            e.printStackTrace()
        } catch (e: Exception) {
            logE("Exception无法播放" + filePath)
            e.printStackTrace()
        }


    }

    /**
     * 暂停时需要调用MediaPlayer的pause()方法,切记不可以调用stop()方法，否则再次播放时又会执行prepare()很耗时。
     */
    fun pause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.pause()
                isPause = true
            }
        }
    }

    fun start() {
        if (mMediaPlayer != null) {
            if (!mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.start()
                isPause = false
            }
        }
    }

    fun resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer!!.start()
            isPause = false
        }
    }

    /**
     * 在别的地方销毁音频播放
     */
    fun release() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }
}
