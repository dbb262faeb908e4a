/*
 * Stand-in for libRtspPlayer, the device's RTSP decoder and renderer, which is not rebuilt.
 * A Robolectric shadow of RtspPlayer: it loads no library, keeps the data source and display
 * it is handed, connects to no address, and on start reports through RtspPlayer's own
 * postEventFromNative what the renderer reports: the first frame once a data source and a
 * display are set (Robolectric's SurfaceView hands no real Surface), an open failure without.
 */
package cn.dradaria.wfd.shadows;

import android.view.Surface;

import cn.dradaria.rtspplayer.RtspPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(RtspPlayer.class)
public class ShadowRtspPlayer {
    private Object mPlayerRef;
    private String mPath;
    private boolean mDisplaySet;

    /**
     * Empty, so RtspPlayer's own static initializer does not run under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void _setup(Object playerThis) {
        mPlayerRef = playerThis;
    }

    @Implementation
    protected int _setDataSource(String path) {
        mPath = path;
        return 0;
    }

    @Implementation
    protected int _setSurface(Surface surface) {
        mDisplaySet = true;
        return 0;
    }

    @Implementation
    protected int _start() {
        // A null surface still counts as a display here.
        int what = mPath != null && mDisplaySet
                ? RtspPlayer.MEDIA_FIRST_FRAME_RENDERED : RtspPlayer.MEDIA_ERROR_OPEN_FAIL;
        ReflectionHelpers.callStaticMethod(RtspPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, mPlayerRef),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0));
        return 0;
    }
}
