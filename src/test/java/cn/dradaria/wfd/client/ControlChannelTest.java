/*
 * Sends real HTTP requests over loopback to HttpServer's fixed port. setUp creates a
 * ConnectionService and tearDown destroys it, so each test gets its own listener and the port is
 * free again afterwards. Connectivity broadcasts stand for losing or joining the sender's soft AP,
 * and the tests check that the listener closes and reopens with them. request and avatar are
 * package-visible so NubiaPlayerActivityTest can reuse them.
 */
package cn.dradaria.wfd.client;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.http.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The sender's requests to HttpServer, with the server started by ConnectionService. */
@RunWith(RobolectricTestRunner.class)
public class ControlChannelTest {
    private Application mApp;
    private ServiceController<ConnectionService> mService;

    @Before
    public void setUp() {
        // Resets the ServerState singleton so each test starts from state 0, screenOff 0 and no
        // name or image.
        ReflectionHelpers.setStaticField(ServerState.class, "mInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        // Creating the service is what starts HttpServer listening. The tests send requests only
        // after this.
        mService = Robolectric.buildService(ConnectionService.class).create();
    }

    @After
    public void tearDown() {
        // Destroying the service frees port 8080. Without it, the next test's server could not
        // bind.
        mService.destroy();
    }

    /**
     * Returns the status code, including 400, since getResponseCode does not throw for error
     * statuses. A non-null body turns the request into a POST through setDoOutput, which
     * HttpServer reads as the avatar.
     */
    static int request(String query, byte[] body) throws IOException {
        URL url = new URL("http://127.0.0.1:" + HttpServer.PORT + "/?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    static byte[] avatar() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is about the smallest valid image. It keeps the body well under HttpServer's
        // length cap and decodes successfully.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private void sendWifiBroadcast(String extraInfo, boolean noConnectivity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, extraInfo);
        // A true EXTRA_NO_CONNECTIVITY stands for the soft AP being lost. False with a quoted SSID
        // stands for joining it.
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity);
        mApp.sendBroadcast(intent);
        // The broadcast is only queued until the main looper idles, so receivers have run by the
        // time the next assert checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void senderRequestsMoveServerStateUntilTheSoftApIsLost() throws Exception {
        ServerState state = ServerState.getInstance();
        // The name contains a space and an apostrophe, so it is URL-encoded. HttpServer gets it
        // back decoded.
        assertEquals(200, request("controllerName=" + URLEncoder.encode("Bob's phone", "UTF-8")
                + "&screenOff=1&state=2", null));
        assertEquals("Bob's phone", state.getServerDeviceName());
        assertEquals(1, state.getScreenOff());
        assertEquals(2, state.getState());

        // After the loss, state is forced to STOP_EXCEPTIONAL and the listener is closed, so the
        // next request fails with ConnectException instead of a status code.
        sendWifiBroadcast(null, true);
        assertEquals(ServerState.WFD_SERVER_STOP_EXCEPTIONAL, state.getState());
        try {
            request("state=4", null);
            fail("the server still listens");
        } catch (ConnectException expected) {
        }

        // Joining the AP again reopens the listener on the same port.
        sendWifiBroadcast("\"NUBIA_WFD_a1b\"", false);
        assertEquals(200, request("state=4", null));
        assertEquals(4, state.getState());

        // The stop broadcast is expected to clear the sender's name and make the service stop
        // itself.
        mApp.sendBroadcast(new Intent(ConnectionService.ACTION_STOP_SERVICE));
        ShadowLooper.idleMainLooper();
        assertNull(state.getServerDeviceName());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void aServerThatCouldNotListenStartsWhenTheSoftApIsJoined() throws Exception {
        mService.destroy();
        // Holding the port while the service is created makes HttpServer fail to bind.
        // try-with-resources releases the port before the join broadcast, which is expected to
        // retry the start.
        try (ServerSocket busy = new ServerSocket(HttpServer.PORT)) {
            mService = Robolectric.buildService(ConnectionService.class).create();
        }
        sendWifiBroadcast("\"NUBIA_WFD_a1b\"", false);
        assertEquals(200, request("state=2", null));
    }

    @Test
    public void badNumbersAndImagesAreRefusedAndChangeNothing() throws Exception {
        // "four" fails to parse, so the name is not stored either, because HttpServer writes
        // nothing until parsing has finished.
        assertEquals(400, request("controllerName=Eve&state=four", null));
        // The body fails to decode, so screenOff=1 from the same request is dropped too.
        assertEquals(400, request("screenOff=1", "not an image".getBytes("UTF-8")));
        assertEquals(0, ServerState.getInstance().getState());
        assertEquals(0, ServerState.getInstance().getScreenOff());
        assertNull(ServerState.getInstance().getServerDeviceName());
        assertNull(ServerState.getInstance().getServerDeviceHeadImage());
    }

    @Test
    public void waitingScreenFollowsTheSender() throws Exception {
        ActivityController<ApConnectedActivity> waiting = Robolectric.buildActivity(ApConnectedActivity.class).setup();
        ApConnectedActivity activity = waiting.get();
        assertEquals(200, request("controllerName=Bob", null));
        // An empty query with an image body changes only the avatar.
        assertEquals(200, request("", avatar()));
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(mApp.getString(R.string.waiting_for_starting_wfd),
                ((TextView) activity.findViewById(R.id.top_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_headimage).getVisibility());

        // State 4 is expected to send the waiting screen on to NubiaPlayerActivity and finish it.
        // State 6 is expected to show the upper-limit toast, finish the screen and stop the
        // service.
        assertEquals(200, request("state=4", null));
        ShadowLooper.idleMainLooper();
        assertEquals(NubiaPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        waiting.destroy();

        activity = Robolectric.buildActivity(ApConnectedActivity.class).setup().get();
        assertEquals(200, request("state=6", null));
        ShadowLooper.idleMainLooper();
        assertEquals(mApp.getString(R.string.wfd_upper_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }
}
