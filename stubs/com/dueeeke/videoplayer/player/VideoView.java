/*
 * Playback goes straight from idle to playing, with none of DKPlayer's preparing or buffering
 * states. onPlayerStateChanged is never called here.
 */
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.listener.OnVideoViewStateChangeListener;

/**
 * Stand-in for DKPlayer's VideoView: hands playback to Android's VideoView. A tap on the controller
 * starts or pauses (hidden while playing); resume() restarts what pause() stopped.
 */
public class VideoView extends FrameLayout {
    public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_PLAYBACK_COMPLETED = 5;
    private final android.widget.VideoView player;
    private View controller;
    private OnVideoViewStateChangeListener listener;
    private String url;
    private int state = STATE_IDLE;
    private boolean wasPlaying;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new android.widget.VideoView(context);
        player.setOnCompletionListener(mp -> setState(STATE_PLAYBACK_COMPLETED));
        player.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            return true;
        });
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUrl(String url) {
        this.url = url;
        state = STATE_IDLE;
    }

    public void setVideoController(View controller) {
        if (this.controller != null) removeView(this.controller);
        this.controller = controller;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.setOnClickListener(v -> {
            if (state != STATE_PLAYING) start();
            else {
                pause();
                wasPlaying = false;
            }
        });
    }

    public void setOnVideoViewStateChangeListener(OnVideoViewStateChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (state == STATE_IDLE || state == STATE_ERROR) player.setVideoURI(Uri.parse(url));
        player.start();
        setState(STATE_PLAYING);
    }

    public void pause() {
        if (state != STATE_PLAYING) return;
        player.pause();
        wasPlaying = true;
        setState(STATE_PAUSED);
    }

    public void resume() {
        if (wasPlaying) start();
        wasPlaying = false;
    }

    public void release() {
        player.stopPlayback();
        setState(STATE_IDLE);
    }

    /**
     * This is always false here, since this stub has no fullscreen mode to leave.
     */
    public boolean onBackPressed() {
        return false;
    }

    private void setState(int state) {
        this.state = state;
        if (controller != null) controller.setAlpha(state == STATE_PLAYING ? 0 : 1);
        if (listener != null) listener.onPlayStateChanged(state);
    }
}
