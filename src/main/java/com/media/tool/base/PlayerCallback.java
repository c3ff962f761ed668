package com.media.tool.base;

/**
 * Events of a GLMediaPlayer, delivered on the thread that built the player. Override the ones
 * you need.
 */
public abstract class PlayerCallback {

    public void onClick() {
    }

    public void onDoubleTap() {
    }

    public void onPrepared() {
    }

    public void onFirstFrame() {
    }

    public void onBuffering(boolean begin, int percent) {
    }

    /** what is one of the GLMediaPlayer.MEDIAPLAYER_INFO_* codes; data is set for locations. */
    public void onInfo(int what, int arg1, int arg2, byte[] data) {
    }

    public void onSeekComplete() {
    }

    public void onPlaybackComplete() {
    }
}
