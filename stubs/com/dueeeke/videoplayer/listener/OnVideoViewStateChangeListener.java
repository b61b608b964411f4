package com.dueeeke.videoplayer.listener;

/** Stand-in for DKPlayer's state listener: onPlayStateChanged gets VideoView's STATE_* values. */
public interface OnVideoViewStateChangeListener {
    void onPlayerStateChanged(int playerState);

    void onPlayStateChanged(int playState);
}
