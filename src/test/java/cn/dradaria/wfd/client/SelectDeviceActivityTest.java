/*
 * Checks SelectDeviceActivity under Robolectric: where its buttons lead, the one-hand-mode
 * conflict, and the WeChat sign-in prompt. setUp writes two preferences, sets the brand and
 * registers the server package before each test. Each test then launches the activity through
 * create, start and resume, so the activity reads that environment as it starts.
 */
package cn.dradaria.wfd.client;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.ConflictManager;
import cn.dradaria.wfd.client.utils.WfdUtils;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        WfdUtils.setWfdSharedPreference(mApp, SelectDeviceActivity.WFD_CTA_PERMISSION, false);
        WfdUtils.setWfdSharedPreference(mApp, WfdUtils.IS_START_PAGE_SHOWED, true);
        ShadowBuild.setBrand("nubia");
        PackageInfo server = new PackageInfo();
        server.packageName = "cn.dradaria.wfd.server";
        // Registers a package under the server's name. The display_to_phone check below expects an
        // intent aimed at this package.
        shadowOf(mApp.getPackageManager()).installPackage(server);
    }

    private SelectDeviceActivity launch() {
        return Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
    }

    @Test
    public void buttonsOpenTheRightScreens() {
        SelectDeviceActivity activity = launch();
        // No Wi-Fi connection info is set yet, and this click is expected to open CheckApActivity.
        activity.findViewById(R.id.accept_display).performClick();
        assertEquals(CheckApActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("NUBIA_WFD_a1b");
        WifiManager wifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state CONNECTED, type Wi-Fi, subtype 0, available and connected. With
        // the SSID above, the same button is then expected to open ApConnectedActivity instead.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        activity.findViewById(R.id.accept_display).performClick();
        assertEquals(ApConnectedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.display_to_phone).performClick();
        Intent toPhone = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.dradaria.wfd.server", toPhone.getComponent().getPackageName());
        assertEquals("cn.dradaria.wfd.server.SetupApActivity", toPhone.getComponent().getClassName());
    }

    @Test
    public void singleHandModeGivesTheConflictToastAndStartsNothing() {
        // The flag is written before launch, so the activity sees one-hand mode on from the start.
        Settings.Global.putInt(mApp.getContentResolver(), ConflictManager.NUBIA_SINGLE_HANDLE_MODE, 1);
        SelectDeviceActivity activity = launch();
        activity.findViewById(R.id.accept_display).performClick();
        assertEquals(mApp.getString(R.string.wfd_conflict_app_one_hand), ShadowToast.getTextOfLatestToast());
        // Null means the click queued no intent at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void allowingTheWeChatDialogSendsAnAuthRequest() {
        SelectDeviceActivity activity = launch();
        // The activity raises this dialog on launch, and getLatestAlertDialog returns the most
        // recent one.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.get_weixin_head_hint), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the positive click posted to the main thread before the request is read.
        ShadowLooper.idleMainLooper();
        // Reads the WXAPIFactory object the activity holds; its getLastReq returns the last
        // request passed to sendReq.
        WXAPIFactory.StandInWXAPI api = ReflectionHelpers.getField(activity, "iWxApi");
        assertEquals("snsapi_userinfo", api.getLastReq().scope);
    }
}
