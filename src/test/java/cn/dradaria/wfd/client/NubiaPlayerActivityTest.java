/*
 * Exercises NubiaPlayerActivity by writing to ServerState the way HttpServer does, and once
 * through a real HTTP request. It checks the connecting layout, the dialog container, the float
 * button, the ongoing notification, Wi-Fi retries after a lost connection, the back-home dialog
 * and the running-status provider. setUp resets the singleton before building the activity, so the
 * activity watches a fresh ServerState. The float button is reached by reading the private
 * mFloatBtn field.
 */
package cn.dradaria.wfd.client;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.rtspplayer.RtspPlayer;
import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.WfdUtils;
import cn.dradaria.wfd.client.widget.FloatButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NubiaPlayerActivityTest {
    private Application mApp;
    private ActivityController<NubiaPlayerActivity> mController;
    private NubiaPlayerActivity mActivity;

    @Before
    public void setUp() {
        // The reset must happen before the activity is built, or it would keep watching an earlier
        // test's instance.
        ReflectionHelpers.setStaticField(ServerState.class, "mInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildActivity(NubiaPlayerActivity.class).setup();
        mActivity = mController.get();
    }

    /** What HttpServer does with a request, then the time the player needs to show a frame. */
    private void sender(int screenOff, int state) {
        // screenOff is set before state, as in HttpServer, so whatever reacts to the state change
        // sees the new screenOff.
        ServerState.getInstance().setScreenOff(screenOff);
        ServerState.getInstance().setState(state);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private FloatButton floatButton() {
        return ReflectionHelpers.getField(mActivity, "mFloatBtn");
    }

    @Test
    public void aStartedSessionPlays() {
        // Stores consent, so SelectDeviceActivity stays open instead of starting the consent
        // screen. The test later checks that starting playback finishes it.
        WfdUtils.setWfdSharedPreference(mApp, SelectDeviceActivity.WFD_CTA_PERMISSION, false);
        SelectDeviceActivity selectDevice = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // Before the sender reports any state, the connecting layout is shown.
        assertEquals(View.VISIBLE, visibility(R.id.connecting_layout));

        sender(0, ServerState.WFD_SERVER_STARTING);
        assertEquals(View.GONE, visibility(R.id.connecting_layout));
        // The float button is expected to be added to a window of its own, not only made visible.
        assertTrue(floatButton().isAttachedToWindow());
        assertEquals(View.VISIBLE, floatButton().getVisibility());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(AbstractPlayerActivity.NOTIFYCATION_ID);
        // RemoteViews.apply inflates the notification's layout, so its texts and buttons can be
        // read and clicked like ordinary views.
        View content = notification.contentView.apply(mApp, null);
        assertEquals(mApp.getString(R.string.notification_started),
                ((TextView) content.findViewById(R.id.notify_summary)).getText().toString());
        // The notification's PendingIntent is expected to resolve back to the player.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NubiaPlayerActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertTrue(selectDevice.isFinishing());
    }

    @Test
    public void aPauseWithTheScreenOffShowsTheScreenOffBackground() throws Exception {
        sender(0, ServerState.WFD_SERVER_STARTING);
        // The service only provides the HTTP listener for one request. Destroying it in finally
        // frees the port even if the request fails.
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class).create();
        try {
            // screenOff=1 together with state 1 is expected to show the pause title with the
            // screen-off background and hide the float button. A later resume hides both again.
            assertEquals(200, ControlChannelTest.request("state=1&screenOff=1", null));
        } finally {
            service.destroy();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.dialog_container));
        assertEquals(mApp.getString(R.string.notification_pause), text(R.id.title));
        assertEquals(View.VISIBLE, visibility(R.id.screen_off_pause_bg));
        assertEquals(View.GONE, floatButton().getVisibility());

        sender(0, ServerState.WFD_SERVER_RESUME);
        assertEquals(View.GONE, visibility(R.id.dialog_container));
        assertEquals(View.GONE, visibility(R.id.screen_off_pause_bg));
    }

    @Test
    public void aLostConnectionShowsTheReconnectingDialogAndPlaysWhenTheSenderIsBack() {
        sender(0, ServerState.WFD_SERVER_STARTING);
        // A lost connection after starting shows the reconnecting dialog.
        sender(0, ServerState.WFD_SERVER_STOP_EXCEPTIONAL);
        assertEquals(View.VISIBLE, visibility(R.id.dialog_container));
        assertEquals(mApp.getString(R.string.wfd_reconnecting_hint), text(R.id.title));
        WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi turned off, the activity is expected to have turned it back on within 5 s of
        // looper time.
        wifiManager.setWifiEnabled(false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(wifiManager.isWifiEnabled());

        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A broadcast naming the sender's quoted SSID, followed by a resume, closes the dialog and
        // shows the float button again.
        back.putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, "\"NUBIA_WFD_a1b\"");
        mApp.sendBroadcast(back);
        sender(0, ServerState.WFD_SERVER_RESUME);
        assertEquals(View.GONE, visibility(R.id.dialog_container));
        assertEquals(View.VISIBLE, floatButton().getVisibility());

        // the sender reports back before any connectivity broadcast: the retries end
        sender(0, ServerState.WFD_SERVER_STOP_EXCEPTIONAL);
        sender(0, ServerState.WFD_SERVER_RESUME);
        // Because the retries ended, Wi-Fi stays off through 10 s of looper time.
        wifiManager.setWifiEnabled(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(wifiManager.isWifiEnabled());
    }

    @Test
    public void nativeErrorsReachTheListenerAsSent() {
        // Holds what, extra and mediaTimeUs as the listener received them.
        final int[] got = new int[3];
        RtspPlayer player = new RtspPlayer(mApp);
        player.setListener(new RtspPlayer.Listener() {
            @Override
            public void onError(int what, int extra, int mediaTimeUs) {
                got[0] = what;
                got[1] = extra;
                got[2] = mediaTimeUs;
            }
        });
        // Calls RtspPlayer's private static callback as native code would, with 5000 and then 7 as
        // the two int arguments. The listener is expected to get extra 7 and mediaTimeUs 5000, the
        // reverse order.
        ReflectionHelpers.callStaticMethod(RtspPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(player)),
                ClassParameter.from(int.class, RtspPlayer.MEDIA_ERROR_NETWORK_DISCONNECT),
                ClassParameter.from(int.class, 5000),
                ClassParameter.from(int.class, 7));
        assertArrayEquals(new int[] {RtspPlayer.MEDIA_ERROR_NETWORK_DISCONNECT, 7, 5000}, got);
    }

    @Test
    public void stopClosesThePlayer() {
        sender(0, ServerState.WFD_SERVER_STARTING);
        // A normal stop after starting finishes the player.
        sender(0, ServerState.WFD_SERVER_STOP);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void floatButtonAsksToDisconnect() {
        sender(0, ServerState.WFD_SERVER_STARTING);
        // Clicking the float button opens the disconnect dialog, and its right button finishes the
        // player.
        floatButton().performClick();
        assertEquals(mApp.getString(R.string.wfd_disconnect_hint), text(R.id.title));
        assertEquals(mApp.getString(R.string.disconnect_wfd), text(R.id.dialog_right_button));
        mActivity.findViewById(R.id.dialog_right_button).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backGoesHomeAndTheFloatButtonLeadsBack() {
        sender(0, ServerState.WFD_SERVER_STARTING);
        // Back is expected to start the home screen rather than finish the player.
        mActivity.onBackPressed();
        assertTrue(shadowOf(mActivity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Pausing after going home shows a dialog. Its negative button closes it and sets the
        // isFirstBckHome preference to false.
        mController.pause();
        ShadowLooper.idleMainLooper();
        Dialog backHome = ShadowDialog.getLatestDialog();
        assertTrue(backHome.isShowing());
        ((android.app.AlertDialog) backHome).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(backHome.isShowing());
        assertFalse(mApp.getSharedPreferences("ZWfdClientPrefSetting", Context.MODE_PRIVATE)
                .getBoolean("isFirstBckHome", true));

        // While the player is in the background, the float button reads return_wfd. Clicking it
        // starts the player from the application context, so the intent is read from the
        // application's shadow.
        assertEquals(mApp.getString(R.string.return_wfd),
                ((TextView) floatButton().findViewById(R.id.float_btn_text)).getText().toString());
        floatButton().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(NubiaPlayerActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationCancelClosesThePlayer() {
        sender(0, ServerState.WFD_SERVER_STARTING);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        View content = shadowOf(nm).getNotification(AbstractPlayerActivity.NOTIFYCATION_ID)
                .contentView.apply(mApp, null);
        // The cancel button lives in the notification's inflated remote view. Clicking it is
        // expected to finish the player.
        content.findViewById(R.id.notify_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void runningStatusIsToldOnlyToTheSystem() {
        Uri provider = Uri.parse("content://cn.dradaria.wfd.RunningStatusProvider");
        // 1000 is the platform's system uid, the only caller the provider is expected to answer.
        ShadowBinder.setCallingUid(1000);
        Bundle status = mApp.getContentResolver().call(provider, "check_running_status", null, null);
        assertTrue(status.getBoolean("isRunning"));
        // Resets the calling uid, so the calls below see only the uid each one sets.
        ShadowBinder.reset();

        // After the activity is fully destroyed, the provider reports it as not running.
        mController.pause().stop().destroy();
        ShadowBinder.setCallingUid(1000);
        status = mApp.getContentResolver().call(provider, "check_running_status", null, null);
        assertFalse(status.getBoolean("isRunning"));
        // An app-range uid is expected to be refused with SecurityException.
        ShadowBinder.setCallingUid(10123);
        try {
            mApp.getContentResolver().call(provider, "check_running_status", null, null);
            fail("another app was told");
        } catch (SecurityException expected) {
        }
    }
}
