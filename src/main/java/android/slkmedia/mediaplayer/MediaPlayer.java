/*
 * Wraps one SLKMediaPlayer behind a public API that forwards each call unchanged, so callers only
 * ever deal with this class and its nested listener types. The facade holds no state of its own.
 * It does no checks, so any exception the wrapped player throws reaches the caller as is. Each
 * callback interface hands the facade back as mp, letting one listener serve several players. Only
 * part of MediaPlayerInterface is exposed here: size, isPlaying, reset, prepare and wake-mode
 * calls are not.
 */
package android.slkmedia.mediaplayer;

import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The player that VideoView drives: it hands each call on to SLKMediaPlayer, which reports
 * to the listeners with this facade as their player.
 */
public class MediaPlayer {
    /**
     * Built once with the facade itself, so the implementation can name it in callbacks; final, so
     * every call for the facade's lifetime goes to this same player.
     */
    private final MediaPlayerInterface mMediaPlayer = new SLKMediaPlayer(this);

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(listener);
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(listener);
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mMediaPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mMediaPlayer.setOnSeekCompleteListener(listener);
    }

    /**
     * type goes on as the interface's format argument; the facade does not look at it.
     */
    public void setDataSource(String path, int type) throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException {
        mMediaPlayer.setDataSource(path, type);
    }

    public void setDisplay(SurfaceHolder sh) {
        mMediaPlayer.setDisplay(sh);
    }

    public void prepareAsync() throws IllegalStateException {
        mMediaPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mMediaPlayer.start();
    }

    public void pause() throws IllegalStateException {
        mMediaPlayer.pause();
    }

    /**
     * The facade has no stop() without the flag, so callers always choose whether the last frame
     * is cleared.
     */
    public void stop(boolean isClearLastFrame) throws IllegalStateException {
        mMediaPlayer.stop(isClearLastFrame);
    }

    public void seekTo(int msec) throws IllegalStateException {
        mMediaPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * The field is not cleared here, so later calls still reach the released player; the facade
     * keeps nothing to guard them.
     */
    public void release() {
        mMediaPlayer.release();
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Only MediaPlayerInterface takes this listener; the facade offers no setter for it.
     */
    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, String text);
    }
}
