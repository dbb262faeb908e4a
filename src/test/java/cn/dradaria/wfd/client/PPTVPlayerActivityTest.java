package cn.dradaria.wfd.client;

import android.view.View;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.widget.FloatButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPTVPlayerActivityTest {

    @Test
    public void aStartedSessionPlaysThroughTheSlkmediaPlayer() throws Exception {
        ReflectionHelpers.setStaticField(ServerState.class, "mInstance", null);
        PPTVPlayerActivity activity = Robolectric.buildActivity(PPTVPlayerActivity.class).setup().get();
        View connecting = activity.findViewById(R.id.connecting_layout);
        ServerState.getInstance().setState(ServerState.WFD_SERVER_STARTING);
        // the player reports from its own event thread
        for (int i = 0; i < 250 && connecting.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, connecting.getVisibility());
        FloatButton floatButton = ReflectionHelpers.getField(activity, "mFloatBtn");
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        assertTrue(floatButton.isAttachedToWindow());
        assertEquals("cn.dradaria.wfd.client.STARTED_DOWNLOAD_DATA",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
