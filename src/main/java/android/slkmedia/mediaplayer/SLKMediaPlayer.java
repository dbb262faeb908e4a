/*
 * Wraps a JNI-backed native player behind MediaPlayerInterface and keeps its own playback state
 * machine in Java. Each public control call takes one lock, checks currentPlayState, calls the
 * matching native method, then sets the new state. Some calls throw IllegalStateException for
 * states they reject. Native code reports events through postEventFromNative, which queues them on
 * a handler running on its own HandlerThread; the handler updates state under the same lock and
 * then calls the registered listeners with the wrapped MediaPlayer. release() stops playback,
 * finalizes the native side and drains that thread before clearing everything and entering END.
 */
package android.slkmedia.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The player passed to the constructor is never driven directly here; it is only the object handed
 * to listeners.
 */
public class SLKMediaPlayer implements MediaPlayerInterface {
    // 状态码
    private static final int UNKNOWN = -1; // 未知
    private static final int IDLE = 0; // 空闲
    private static final int INITIALIZED = 1; // 初始化完毕
    private static final int PREPARING = 2; // 异步准备中
    private static final int PREPARED = 3; // 准备完毕
    private static final int STARTED = 4; // 开始播放
    private static final int STOPPED = 5; // 停止播放
    private static final int PAUSED = 6; // 暂停播放
    private static final int PLAYBACK_COMPLETED = 7; // 播放完毕
    private static final int END = 8; // 结束
    private static final int ERROR = 9; // 错误
    /**
     * Stays UNKNOWN until the constructor's native_setup returns. After that it is read and
     * written under mMediaPlayerLock, both by callers and by the callback thread.
     */
    private int currentPlayState = UNKNOWN;

    private Lock mMediaPlayerLock = null;
    /**
     * Used only by release(), which waits on it until the callback thread signals that its queue
     * has been drained.
     */
    private Condition mMediaPlayerCondition = null;
    private MediaPlayer mMediaPlayer;

    // used to native code
    @SuppressWarnings("unused")
    private int mNativeContext;

    // 回调标识
    private static final int CALLBACK_MEDIA_PLAYER_PREPARED = 1;
    /**
     * These values, with 1 above, must match the what codes native code passes to
     * postEventFromNative; a code not listed falls through the switch and is dropped.
     */
    private static final int CALLBACK_MEDIA_PLAYER_ERROR = 2;
    private static final int CALLBACK_MEDIA_PLAYER_INFO = 3;
    private static final int CALLBACK_MEDIA_PLAYER_BUFFERING_UPDATE = 4;
    private static final int CALLBACK_MEDIA_PLAYER_PLAYBACK_COMPLETE = 5;
    private static final int CALLBACK_MEDIA_PLAYER_SEEK_COMPLETE = 6;
    private static final int CALLBACK_MEDIA_PLAYER_VIDEO_SIZE_CHANGED = 7;

    /**
     * Compared with arg1 of an INFO event to move between STARTED and a buffering-caused PAUSED.
     */
    private static final int MEDIA_PLAYER_INFO_BUFFERING_START = 401;
    private static final int MEDIA_PLAYER_INFO_BUFFERING_END = 402;
    /**
     * One looper thread, so events are delivered to listeners one at a time, in the order native
     * code posted them.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mediaPlayerCallbackHandler = null;

    private String mPath = null;
    private Surface mSurface = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Set only by the runnable that release() posts, and never cleared, so release() waits for the
     * drain at most once.
     */
    private boolean isFinishAllCallbacksAndMessages = false; // 是否完成所有的回调和清空所有的消息
    /**
     * Set when buffering start turned STARTED into PAUSED, so buffering end can restore STARTED;
     * an explicit pause() clears it, so playback stays paused.
     */
    private boolean isBuffering = false; // 缓冲导致的暂停

    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Kept on only while both this and mScreenOnWhilePlaying are true, and only through a
     * SurfaceHolder.
     */
    private boolean mStayAwake = false;
    private boolean mScreenOnWhilePlaying = false;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;
    private MediaPlayer.OnInfoListener mOnInfoListener = null;
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    private MediaPlayer.OnTimedTextListener mOnTimedTextListener = null;

    public SLKMediaPlayer(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
        mMediaPlayerLock = new ReentrantLock();
        mMediaPlayerCondition = mMediaPlayerLock.newCondition();
        // The thread and handler exist before native_setup, so events posted during setup have a
        // queue to land on.
        mHandlerThread = new HandlerThread("MediaEventHandler");
        mHandlerThread.start();
        mediaPlayerCallbackHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Moves to PREPARED only if still PREPARING. For example, prepareAsync then
                    // stop, then a late prepared event: the state is STOPPED, so it is kept and
                    // onPrepared is not called.
                    case CALLBACK_MEDIA_PLAYER_PREPARED: {
                        mMediaPlayerLock.lock();
                        boolean isPreparing = currentPlayState == PREPARING;
                        if (isPreparing) {
                            currentPlayState = PREPARED;
                        }
                        // Listeners run after the lock is released, so other threads calling into
                        // the player are not blocked while a listener runs.
                        mMediaPlayerLock.unlock();

                        if (isPreparing && mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(mMediaPlayer);
                        }
                        break;
                    }
                    // Any state becomes ERROR and the wake lock is dropped; the native arg1 and
                    // arg2 go to the listener unchanged.
                    case CALLBACK_MEDIA_PLAYER_ERROR: {
                        mMediaPlayerLock.lock();
                        currentPlayState = ERROR;
                        stayAwake(false);
                        mMediaPlayerLock.unlock();

                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    case CALLBACK_MEDIA_PLAYER_INFO: {
                        // Only Java state changes here; native_pause is not called. While it
                        // lasts, isPlaying() reports false.
                        if (msg.arg1 == MEDIA_PLAYER_INFO_BUFFERING_START) {
                            mMediaPlayerLock.lock();
                            if (currentPlayState == STARTED) {
                                currentPlayState = PAUSED;
                                isBuffering = true;
                            }
                            mMediaPlayerLock.unlock();
                        } else if (msg.arg1 == MEDIA_PLAYER_INFO_BUFFERING_END) {
                            mMediaPlayerLock.lock();
                            // If pause() ran during buffering it cleared isBuffering, so the
                            // player stays PAUSED; the flag is cleared either way.
                            if (isBuffering && currentPlayState == PAUSED) {
                                currentPlayState = STARTED;
                            }
                            isBuffering = false;
                            mMediaPlayerLock.unlock();
                        }

                        // Every info code, including 401 and 402, still reaches the listener.
                        if (mOnInfoListener != null) {
                            mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    case CALLBACK_MEDIA_PLAYER_BUFFERING_UPDATE: {
                        if (mOnBufferingUpdateListener != null) {
                            mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
                        }
                        break;
                    }
                    case CALLBACK_MEDIA_PLAYER_PLAYBACK_COMPLETE: {
                        mMediaPlayerLock.lock();
                        // From PLAYBACK_COMPLETED, prepareAsync() is accepted again but start()
                        // throws.
                        currentPlayState = PLAYBACK_COMPLETED;
                        stayAwake(false);
                        mMediaPlayerLock.unlock();

                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(mMediaPlayer);
                        }
                        break;
                    }
                    // Seek-complete and video-size events change no state and only forward their
                    // arguments.
                    case CALLBACK_MEDIA_PLAYER_SEEK_COMPLETE: {
                        if (mOnSeekCompleteListener != null) {
                            mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                        }
                        break;
                    }
                    case CALLBACK_MEDIA_PLAYER_VIDEO_SIZE_CHANGED: {
                        if (mOnVideoSizeChangedListener != null) {
                            mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                        }
                        break;
                    }
                }
            }
        };
        // Native code receives a weak reference, which postEventFromNative unwraps, so the native
        // side does not keep this object reachable.
        native_setup(new WeakReference<>(this));
        currentPlayState = IDLE;
    }

    /**
     * Called from native code. The event is dropped if the player has been garbage collected or
     * has no handler. obj is attached as Message.obj, though the handler reads only what, arg1 and
     * arg2.
     */
    private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj) {
        SLKMediaPlayer slkMediaPlayer = (SLKMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (slkMediaPlayer == null) {
            return;
        }
        if (slkMediaPlayer.mediaPlayerCallbackHandler == null) {
            return;
        }
        slkMediaPlayer.mediaPlayerCallbackHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * Acquires or releases the wake lock only when its held state differs, so repeated calls with
     * the same value do nothing extra. Without setWakeMode there is no lock, but the screen flag
     * is still updated.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // Both conditions must hold; for example, screen-on requested but paused gives false.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    public int getCurrentPosition() {
        mMediaPlayerLock.lock();
        // Read under the lock so it does not overlap native calls made by the locked control
        // methods; the video size getters below skip the lock.
        int value = native_getCurrentPosition();
        mMediaPlayerLock.unlock();
        return value;
    }

    @Override
    public int getDuration() {
        mMediaPlayerLock.lock();
        int value = native_getDuration();
        mMediaPlayerLock.unlock();
        return value;
    }

    @Override
    public int getVideoHeight() {
        return native_getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return native_getVideoWidth();
    }

    @Override
    public boolean isPlaying() throws IllegalStateException {
        mMediaPlayerLock.lock();
        // Reflects only Java state, so a buffering pause counts as not playing even though native
        // playback was never paused.
        boolean value = currentPlayState == STARTED;
        mMediaPlayerLock.unlock();
        return value;
    }

    @Override
    public void pause() throws IllegalStateException {
        mMediaPlayerLock.lock();
        // A pause caused by buffering goes on below: native_pause is called and isBuffering is
        // cleared, so buffering end will not resume playback.
        if (currentPlayState == PAUSED && !isBuffering) {
            mMediaPlayerLock.unlock();
            return;
        }

        if (currentPlayState == STARTED || currentPlayState == PAUSED) {
            stayAwake(false);
            native_pause();
            currentPlayState = PAUSED;
            isBuffering = false;
            mMediaPlayerLock.unlock();
        } else {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {

    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        Log.v(TAG, "prepareAsync");
        mMediaPlayerLock.lock();

        // Already prepared, preparing or playing is a no-op. It is accepted from INITIALIZED,
        // STOPPED, PLAYBACK_COMPLETED or ERROR; IDLE, END and UNKNOWN throw.
        if (currentPlayState == PREPARED || currentPlayState == PREPARING || currentPlayState == STARTED || currentPlayState == PAUSED) {
            mMediaPlayerLock.unlock();
            return;
        }

        if (currentPlayState == INITIALIZED || currentPlayState == STOPPED || currentPlayState == PLAYBACK_COMPLETED || currentPlayState == ERROR) {
            // The callback thread needs this lock to handle the prepared event, so it always finds
            // PREPARING here, even if native code posts the event before native_prepareAsync
            // returns.
            currentPlayState = PREPARING;

            native_prepareAsync();

            mMediaPlayerLock.unlock();
        } else {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void release() {
        mMediaPlayerLock.lock();
        // A second release() is a no-op once END is reached.
        if (currentPlayState == END) {
            mMediaPlayerLock.unlock();
            return;
        }

        mMediaPlayerLock.unlock();
        // Passing false asks native code to keep the last frame; stop() itself is a no-op in
        // states that are not preparing or playing.
        stop(false);

        mMediaPlayerLock.lock();
        native_finalize();
        mMediaPlayerLock.unlock();

        // The runnable runs after messages already queued ahead of it, so their listeners still
        // fire. It then removes anything queued later, signals the waiting caller and quits the
        // thread.
        mediaPlayerCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaPlayerCallbackHandler.removeCallbacksAndMessages(null);

                mMediaPlayerLock.lock();
                isFinishAllCallbacksAndMessages = true;
                mMediaPlayerCondition.signalAll();
                mMediaPlayerLock.unlock();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    mHandlerThread.quitSafely();
                } else {
                    mHandlerThread.quit();
                }
            }
        });

        mMediaPlayerLock.lock();
        try {
            // Waits in one-second slices, rechecking the flag each time. An interrupt is logged
            // and release() carries on without waiting further.
            while (isFinishAllCallbacksAndMessages == false) {
                mMediaPlayerCondition.await(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            mMediaPlayerLock.unlock();
        }

        // The listeners and surface references are cleared last, so nothing queued before the
        // drain loses its listener.
        mMediaPlayerLock.lock();
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mPath = null;
        mSurface = null;
        mSurfaceHolder = null;
        currentPlayState = END;
        mMediaPlayerLock.unlock();
    }

    @Override
    public void reset() {
        mMediaPlayerLock.lock();
        // IDLE and END are no-ops. Any other state resets natively and returns to IDLE, where
        // setDataSource is needed again.
        if (currentPlayState == IDLE || currentPlayState == END) {
            mMediaPlayerLock.unlock();
            return;
        }

        stayAwake(false);
        native_reset();
        mPath = null;
        currentPlayState = IDLE;
        mMediaPlayerLock.unlock();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        mMediaPlayerLock.lock();
        // PREPARED throws here; seeking is only passed on while STARTED or PAUSED, and completion
        // arrives later as a seek-complete event.
        if (currentPlayState == STARTED || currentPlayState == PAUSED) {
            native_seekTo(msec);
            mMediaPlayerLock.unlock();
        } else {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, int format) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        // The Uri reaches native code as its string form; the context is not consulted.
        setDataSource(uri.toString(), format);
    }

    @Override
    public void setDataSource(String path, int format) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        mMediaPlayerLock.lock();
        // Rejected while preparing, prepared or playing; from IDLE, STOPPED, PLAYBACK_COMPLETED or
        // ERROR a new source replaces the old.
        if (currentPlayState == PREPARING || currentPlayState == PREPARED || currentPlayState == STARTED || currentPlayState == PAUSED) {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
        mPath = path;
        native_setDataSource(path, format);
        // A null path is still passed to native code but leaves the state unchanged.
        if (mPath != null) {
            currentPlayState = INITIALIZED;
        }
        mMediaPlayerLock.unlock();
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mMediaPlayerLock.lock();
        mSurfaceHolder = sh;
        // A null holder detaches the native surface and also stops the keep-screen-on flag from
        // being applied.
        if (sh != null) {
            mSurface = sh.getSurface();
        } else {
            mSurface = null;
        }
        native_setSurface(mSurface);
        updateSurfaceScreenOn();
        mMediaPlayerLock.unlock();
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Acts only on a real change. The flag is stored even without a holder and is applied once
        // setDisplay supplies one.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        // Replaces any existing wake lock and carries over its held state. For example, if the old
        // lock was held, it is released and the new one is acquired at once.
        boolean isHeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                isHeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always ORed into the caller's mode. Without reference counting, one
        // release frees the lock however many times stayAwake(true) acquired it.
        mWakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | mode, MediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (isHeld) {
            mWakeLock.acquire();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        mMediaPlayerLock.lock();
        // Already STARTED is a no-op; PREPARED and any PAUSED, including a buffering pause, call
        // native_start and become STARTED.
        if (currentPlayState == STARTED) {
            mMediaPlayerLock.unlock();
            return;
        }

        if (currentPlayState == PREPARED || currentPlayState == PAUSED) {
            stayAwake(true);
            native_start();
            currentPlayState = STARTED;
            mMediaPlayerLock.unlock();
        } else {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
    }

    @Override
    public void stop(boolean isClearLastFrame) throws IllegalStateException {
        mMediaPlayerLock.lock();

        // Already stopped or completed, ERROR, INITIALIZED, IDLE and END return silently, so
        // release() can call stop() in any of them.
        if (currentPlayState == STOPPED ||
                currentPlayState == PLAYBACK_COMPLETED ||
                currentPlayState == ERROR ||
                currentPlayState == INITIALIZED ||
                currentPlayState == IDLE ||
                currentPlayState == END) {
            mMediaPlayerLock.unlock();
            return;
        }

        if (currentPlayState == PREPARING ||
                currentPlayState == PREPARED ||
                currentPlayState == STARTED ||
                currentPlayState == PAUSED) {
            stayAwake(false);
            // The boolean crosses to native code as 1 for clear and 0 for keep.
            if (isClearLastFrame) {
                native_stop(1);
            } else {
                native_stop(0);
            }
            currentPlayState = STOPPED;
            mMediaPlayerLock.unlock();
        } else {
            mMediaPlayerLock.unlock();
            throw new IllegalStateException("Error State: " + currentPlayState);
        }
    }

    private final native void native_finalize();

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private native int native_getVideoHeight();

    private native int native_getVideoWidth();

    private static native final void native_init();

    private native void native_pause();

    private native void native_prepareAsync();

    private native void native_reset();

    private native void native_seekTo(int msec);

    private native void native_setDataSource(String path, int format);

    private native void native_setSurface(Surface surface);

    private final native void native_setup(Object mediaPlayer_this);

    private native void native_start();

    private native void native_stop(int isClearLastFrame);

    static {
        // ffmpeg is loaded before the player library, and native_init runs once when the class
        // loads, before any constructor can call native_setup.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("SLKMediaPlayer");
        native_init();
    }

    /**
     * A compile-time constant, so it is usable in log calls regardless of where it is declared.
     */
    private final static String TAG = "SLKMediaPlayer";
}
