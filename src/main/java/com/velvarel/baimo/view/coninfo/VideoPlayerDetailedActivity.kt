/*
 * Plays the video whose URL comes from the "url" intent extra, using a standard controller, and
 * passes the activity's pause, resume, back and destroy events on to the one VideoView.
 */
package com.velvarel.baimo.view.coninfo

import android.os.Bundle
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videoplayer.player.VideoView
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity

class VideoPlayerDetailedActivity : BaseActivity() {
    override fun getContextViewId(): Int = R.layout.activity_video_player_detailed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives null, which is passed unchanged to setUrl.
        val url = intent.getStringExtra("url")
        initPlayer(url)
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.videoView).pause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).resume()
    }

    override fun onBackPressed() {
        // The VideoView handles back first, for example leaving full screen, and the activity
        // closes only when it returns false.
        if (!findViewById<VideoView>(R.id.videoView).onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.videoView).release()
    }

    private fun initPlayer(url: String?) {
        val controller =
            StandardVideoController(this)

        findViewById<VideoView>(R.id.videoView).run {
            setUrl(url)
            setVideoController(controller)
        }
    }
}
