/*
 * Stops the given animation once media playback completes; a null animation makes completion do
 * nothing.
 */
package com.velvarel.baimo.listener_interface

import android.graphics.drawable.AnimationDrawable
import android.media.MediaPlayer

class MediaPlayerListener(private val animationDrawable: AnimationDrawable?) :
    MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        animationDrawable?.stop()
    }
}
