/*
 * Wraps a native RTSP playback library. Each public method forwards to a matching native call and
 * returns its status code unchanged, except stop, release and test, which discard it. Loading the
 * class loads the library and runs the static native initializer once. Each constructor gives
 * native code a weak reference to the new player, which native code passes back to
 * postEventFromNative to reach the registered listener.
 */
package cn.dradaria.rtspplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

public class RtspPlayer {
    public static final int MEDIA_ERROR_OPEN_FAIL = 100;
    public static final int MEDIA_ERROR_NETWORK_DISCONNECT = 101;
    public static final int MEDIA_ERROR_DECODER_ERROR = 102;
    public static final int MEDIA_FIRST_FRAME_RENDERED = 200;
    private final static String TAG = "meeeRtspPlayer";
    private Listener mListener;
    private long mNativeContext = 0; // accessed by native methods
    private String mRtspPath;
    private Context mContext;
    public static final String VERSION = "1.0.0";
    static {
        System.loadLibrary("RtspPlayer");
        // Runs once per class load, before any constructor can call _setup.
        _init();
    }

    private native void _setup(Object player_this);

    private native int _setDataSource(String path);

    private native int _setSurface(Surface surface);

    private native int _start();

    private native int _stop();

    private native int _release();

    private native int _getWidth();

    private native int _getHeight();
    
    private native int _test(Surface surface);

    private static native void _init();

    public RtspPlayer(Context context) {
        mContext = context;
        // A weak reference lets the player be collected even while native code holds this handle,
        // and events that arrive afterwards are dropped.
        _setup(new WeakReference<RtspPlayer>(this));
    }

    public int setDataSource(String path) {
        mRtspPath = path;
        return _setDataSource(mRtspPath);
    }

    public int setDisplay(Surface surface) {
        return _setSurface(surface);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int start() {
        return _start();

    }
    
    public void stop(){
        _stop();
    }

    public void release(){
        _release();
    }
    
    public int getWidth() {
        return _getWidth();
    }

    public int getHeight() {
        return _getHeight();
    }

    public void test(Surface surface) {
        _test(surface);
    }
    
    public interface Listener {

        void onError(int what, int extra, int mediaTimeUs);
    }

    private static void postEventFromNative(Object weakThiz,
            int what, int mediaTimeUs, int extra) {
        // get() returns null once the player has been collected.
        RtspPlayer mp = (RtspPlayer) ((WeakReference) weakThiz).get();
        if (mp != null && mp.mListener != null) {
            // The arguments are reordered here: native code passes what, mediaTimeUs, extra, while
            // the listener takes what, extra, mediaTimeUs.
            mp.mListener.onError(what, extra, mediaTimeUs);
            Log.e(TAG, "what=" + what);
        }
    }

}
