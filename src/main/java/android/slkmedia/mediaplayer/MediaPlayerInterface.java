/*
 * Declares what a backing player must do for the MediaPlayer facade: take a data source and
 * display, prepare, control playback and report position, size and events. Listener setters take
 * the facade's nested callback types, so an implementation reports events in the facade's terms
 * rather than its own.
 */
package android.slkmedia.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * What a player behind the MediaPlayer facade does: SLKMediaPlayer or SystemMediaPlayer.
 */
public interface MediaPlayerInterface {
    int getCurrentPosition();

    int getDuration();

    int getVideoHeight();

    int getVideoWidth();

    boolean isPlaying() throws IllegalStateException;

    void pause() throws IllegalStateException;

    /**
     * prepare may throw IOException, while prepareAsync declares only IllegalStateException.
     */
    void prepare() throws IOException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void release();

    void reset();

    void seekTo(int msec) throws IllegalStateException;

    /**
     * Both overloads carry an int format besides the source, either a Uri resolved with a Context
     * or a plain path string.
     */
    void setDataSource(Context context, Uri uri, int format) throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException;

    void setDataSource(String path, int format) throws IllegalStateException, IOException,
            IllegalArgumentException, SecurityException;

    void setDisplay(SurfaceHolder sh);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener);

    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setWakeMode(Context context, int mode);

    void start() throws IllegalStateException;

    /**
     * Unlike stop() on the platform player, this stop takes a flag for the last shown frame.
     */
    void stop(boolean isClearLastFrame) throws IllegalStateException;
}
