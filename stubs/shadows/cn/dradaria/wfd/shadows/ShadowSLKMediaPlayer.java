/*
 * Stand-in for libffmpeg and libSLKMediaPlayer, the device's decoder and renderer, which are
 * not rebuilt. A Robolectric shadow of SLKMediaPlayer: it loads no library, connects to no
 * address, and reports through SLKMediaPlayer's own postEventFromNative what the renderer
 * reports: prepared after prepareAsync, and on start the infos connected (601), download
 * started (602) and first key frame (603).
 */
package cn.dradaria.wfd.shadows;

import android.slkmedia.mediaplayer.SLKMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(SLKMediaPlayer.class)
public class ShadowSLKMediaPlayer {
    private static final int CALLBACK_MEDIA_PLAYER_PREPARED = 1;
    private static final int CALLBACK_MEDIA_PLAYER_INFO = 3;
    private Object mPlayerRef;

    /**
     * Empty, so SLKMediaPlayer's own static initializer does not run under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void native_setup(Object mediaPlayerThis) {
        mPlayerRef = mediaPlayerThis;
    }

    @Implementation
    protected void native_prepareAsync() {
        // Reported at once, on the calling thread.
        post(CALLBACK_MEDIA_PLAYER_PREPARED, 0);
    }

    @Implementation
    protected void native_start() {
        post(CALLBACK_MEDIA_PLAYER_INFO, 601);
        post(CALLBACK_MEDIA_PLAYER_INFO, 602);
        post(CALLBACK_MEDIA_PLAYER_INFO, 603);
    }

    private void post(int what, int arg1) {
        ReflectionHelpers.callStaticMethod(SLKMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, mPlayerRef),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
    }
}
