/*
 * Drives CheckApActivity's three-cell code entry inside Robolectric. Characters are typed through
 * input connections as a soft keyboard sends them. A background connect task is then awaited until
 * it has added a Wi-Fi network. After that a test either broadcasts a connectivity change naming
 * that network, or lets the looper clock run past the wait. Each test resets the ServerState
 * singleton first, so a network id or state left by an earlier test cannot leak in.
 */
package cn.dradaria.wfd.client;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.ConflictManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckApActivityTest {
    private Application mApp;
    private WifiManager mWifiManager;
    private CheckApActivity mActivity;

    @Before
    public void setUp() {
        // Clearing the private static instance by reflection makes the next getInstance build a
        // fresh ServerState with no network id.
        ReflectionHelpers.setStaticField(ServerState.class, "mInstance", null);
        mApp = RuntimeEnvironment.getApplication();
        mWifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    }

    private EditText open() {
        mActivity = Robolectric.buildActivity(CheckApActivity.class).setup().get();
        return (EditText) mActivity.findViewById(R.id.input_view);
    }

    private void typeCode(EditText input, String code) {
        for (char c : code.toCharArray()) {
            // Each character gets its own commitText on a fresh input connection, as a keyboard
            // delivers keys one by one. The activity is expected to spread them over the three
            // cells.
            input.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(c), 1);
        }
    }

    private String cells() {
        // Cells are joined with '|', so "a|1|b" means one character per cell and "||" means all
        // three are empty.
        return text(R.id.input_view) + "|" + text(R.id.pass_view_one) + "|" + text(R.id.pass_view_two);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private List<String> configuredSsids() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
            ssids.add(config.SSID);
        }
        return ssids;
    }

    private void waitForConnectTask() throws InterruptedException {
        // Polls up to 100 times with 20 ms sleeps, about two seconds, idling the main looper each
        // time so results the task posts are delivered. -1 means no network has been added yet.
        for (int i = 0; i < 100 && ServerState.getInstance().getCurrentNetworkId() == -1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ServerState.getInstance().getCurrentNetworkId() != -1);
    }

    @Test
    public void aCodeJoinsTheSenderAp() throws Exception {
        typeCode(open(), "a1b");
        assertEquals("a|1|b", cells());
        waitForConnectTask();
        // WifiConfiguration stores SSIDs in double quotes, so the expected SSID is quoted. The
        // typed code forms its tail.
        assertTrue(configuredSsids().contains("\"NUBIA_WFD_a1b\""));

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity extra carries the same quoted SSID, which is how the activity is
        // expected to recognise it has joined the sender's network.
        connected.putExtra(ConnectivityManager.EXTRA_EXTRA_INFO, "\"NUBIA_WFD_a1b\"");
        mApp.sendBroadcast(connected);
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectionService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertEquals(ApConnectedActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void deleteRemovesTheLastCharacter() {
        EditText input = open();
        typeCode(input, "a1");
        // A hardware delete key on "a1" clears only the second cell.
        input.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a||", cells());
        // a soft keyboard deletes through the input connection, also from an empty edit text
        input.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        assertEquals("||", cells());
    }

    @Test
    public void noConnectionInTimeShowsTheWrongCodeAndRemovesTheNetwork() throws Exception {
        typeCode(open(), "xyz");
        waitForConnectTask();
        // Advances the main looper clock by 16.5 s without any connectivity broadcast. By then the
        // test expects the wrong-code hint, cleared cells and the added network removed again.
        ShadowLooper.idleMainLooper(16500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.wrong_passwd).getVisibility());
        assertEquals("||", cells());
        assertTrue(configuredSsids().isEmpty());
    }

    @Test
    public void singleHandModeClosesTheScreen() {
        // The flag is written before the activity is built, so it is already set when the activity
        // starts and checks for conflicts.
        Settings.Global.putInt(mApp.getContentResolver(), ConflictManager.NUBIA_SINGLE_HANDLE_MODE, 1);
        mActivity = Robolectric.buildActivity(CheckApActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.wfd_conflict_app), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }
}
