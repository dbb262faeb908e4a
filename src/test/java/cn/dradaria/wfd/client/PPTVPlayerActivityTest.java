/*
 * Checks the streaming screen under Robolectric. The first test drives PPTVPlayerActivity from a
 * reset ServerState. It expects the connecting layout to hide, the float button to show and a
 * download-started broadcast to go out. The second test drives an SLKMediaPlayer by hand. handled
 * and info let it step the player's event thread by hand, so each event is processed at a known
 * point.
 */
package cn.dradaria.wfd.client;

import android.os.HandlerThread;
import android.slkmedia.mediaplayer.SLKMediaPlayer;
import android.slkmedia.mediaplayer.VideoView;
import android.view.View;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.WfdUtils;
import cn.dradaria.wfd.client.widget.FloatButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPTVPlayerActivityTest {

    @Test
    public void aStartedSessionPlaysThroughTheSlkmediaPlayer() throws Exception {
        // Clears the cached ServerState singleton, so this test does not begin from state an
        // earlier test left behind.
        ReflectionHelpers.setStaticField(ServerState.class, "mInstance", null);
        PPTVPlayerActivity activity = Robolectric.buildActivity(PPTVPlayerActivity.class).setup().get();
        View connecting = activity.findViewById(R.id.connecting_layout);
        ServerState.getInstance().setState(ServerState.WFD_SERVER_STARTING);
        // the player reports from its own event thread
        for (int i = 0; i < 250 && connecting.getVisibility() != View.GONE; i++) {
            // The loop polls at most 250 times at 20 ms, about five seconds. Each pass idles the
            // main looper so work forwarded to the UI thread runs. It stops early once the layout
            // is GONE, and the assertion below fails if it never is.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, connecting.getVisibility());
        FloatButton floatButton = ReflectionHelpers.getField(activity, "mFloatBtn");
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        assertTrue(floatButton.isAttachedToWindow());
        // get(0) is the first broadcast sent in this test, so the download-started intent must
        // come before any other.
        assertEquals("cn.dradaria.wfd.client.STARTED_DOWNLOAD_DATA",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** The player's event thread handles what was posted to it. */
    private static void handled(SLKMediaPlayer player) {
        // Reads the player's private mHandlerThread field. Idling its looper runs everything
        // queued so far, in posting order.
        HandlerThread events = ReflectionHelpers.getField(player, "mHandlerThread");
        shadowOf(events.getLooper()).idle();
    }

    /** An info event (callback 3) as the decoder posts it. */
    private static void info(SLKMediaPlayer player, int what) {
        // The first int is the callback kind (3, an info) and the second is the info code. The
        // WeakReference matches what the player registers as its reference.
        ReflectionHelpers.callStaticMethod(SLKMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(player)),
                ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null));
        handled(player);
    }

    @Test
    public void aPauseWhileBufferingHolds() throws Exception {
        SLKMediaPlayer player = new SLKMediaPlayer(null);
        player.setDataSource(WfdUtils.PLAYER_SOURCE_URL, 2);
        player.prepareAsync();
        // Runs the prepared event that prepareAsync queued, so start below acts on a prepared
        // player.
        handled(player);
        player.start();
        info(player, VideoView.INFO_BUFFERING_START);
        // The pause comes between buffering start and buffering end. The assertion requires that
        // buffering end does not resume playback.
        player.pause();
        info(player, VideoView.INFO_BUFFERING_END);
        assertFalse(player.isPlaying());
        player.release();
    }
}
