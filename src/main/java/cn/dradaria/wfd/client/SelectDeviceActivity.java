/*
 * Entry screen that lets the user send the display to a phone or a TV, or accept a display from
 * another device. onCreate first redirects to the permission page or the start page when those are
 * still due. It then picks a layout by device brand and server install, prepares the authorization
 * consent dialog and registers a receiver. onClick refuses to act while ConflictManager reports
 * isSingleHandOn, isSplitscreenSlideOpen or isSuperSnap, and otherwise launches the matching
 * screen. The receiver closes this screen once the player broadcasts
 * ACTION_PLAYER_STARTED_DOWNLOAD_DATA.
 */
package cn.dradaria.wfd.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import cn.dradaria.commonui.app.NubiaCenterAlertDialog;
import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.ConflictManager;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class SelectDeviceActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SelectDeviceActivity";
    private WifiManager mWifiManager;
    /**
     * Class names inside SERVER_PACKAGE_NAME, paired with it into explicit ComponentNames in
     * onClick.
     */
    private static final String WFD_TV_ACTIVITY = "cn.dradaria.wfd.tv.WfdSourceActivity";
    private static final String SETUP_WFD_PHONE_ACTIVITY = "cn.dradaria.wfd.server.SetupApActivity";
    private static final String SERVER_PACKAGE_NAME = "cn.dradaria.wfd.server";
    /**
     * Request code for the phone setup screen; onActivityResult matches it to stamp
     * mServerBackTime.
     */
    private static final int START_SERVER_REQUEST_CODE = 1020;
    private long mServerBackTime;
    /**
     * Key in WfdUtils.WFD_PREFERENCE; a missing value counts as true, so the permission page keeps
     * being shown until something stores false.
     */
    public static final String WFD_CTA_PERMISSION = "WFD_CTA_PERMISSION";
    private ConflictManager mConflictManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The || short-circuits, so when the permission page is launched the start-page check is
        // skipped. finish() does not return from onCreate, so the setup below still runs,
        // including the receiver registration that onDestroy undoes.
        if (tryShowCtaPermission() || tryShowStartPage()) {
            finish();
        }
        super.onCreate(savedInstanceState);
        iWxApi = WXAPIFactory.createWXAPI(this, WFD_WX_APP_ID, true);
        iWxApi.registerApp(WFD_WX_APP_ID);
        // requestWindowFeature has to come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Same condition as tryShowStartPage, so the layout with both outgoing buttons pairs with
        // the start-page flow.
        if (WfdUtils.NUBIA_BRAND.equals(Build.BRAND) && WfdUtils.isWfdServerInstall(this)) {
            setContentView(R.layout.select_device_for_nubia);
        } else {
            setContentView(R.layout.select_device_for_other);
        }
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        prefs = getSharedPreferences(ZWFDCLIENT_PREF_SEETING, Context.MODE_PRIVATE);
        initDialog();
        Button toTV = (Button) findViewById(R.id.display_to_TV);
        Button toPhone = (Button)findViewById(R.id.display_to_phone);
        // Either button may be absent from the chosen layout, hence the null checks;
        // accept_display is used without one.
        if (toPhone != null) {
            toPhone.setOnClickListener(this);
        }
        if (toTV != null) {
            toTV.setOnClickListener(this);
        }
        findViewById(R.id.accept_display).setOnClickListener(this);
        // The consent dialog reappears on every creation until isGetWeiXinHead is stored true, and
        // this class never writes that key.
        if (!prefs.getBoolean(ZWFDCLIENT_IS_GET_WEIXIN_HEAD, false)) {
            mGetWeiXinHeadDialog.show();
        }

        IntentFilter filter = new IntentFilter(WfdUtils.ACTION_PLAYER_STARTED_DOWNLOAD_DATA);
        // Stays registered for the whole activity lifetime and is unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
        mConflictManager = ConflictManager.getInstance(this);
    }

    /**
     * Builds the consent dialog once per onCreate. Both buttons dismiss it, and only the allow
     * button sends the authorization request.
     */
    private void initDialog() {
        final NubiaCenterAlertDialog.Builder builder = new NubiaCenterAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.get_weixin_head_hint));
        builder.setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mGetWeiXinHeadDialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mGetWeiXinHeadDialog.dismiss();
                sendAuthRequest();
            }
        });
        mGetWeiXinHeadDialog = builder.create();
        Window dialogWindow = mGetWeiXinHeadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Names the dialog's window "WFD_dialog" through its layout parameters.
        lp.setTitle("WFD_dialog");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private IWXAPI iWxApi;
    private static final String WFD_WX_APP_ID = "YOUR_WECHAT_APP_ID";
    private SharedPreferences prefs;
    private NubiaCenterAlertDialog mGetWeiXinHeadDialog;
    private final static String ZWFDCLIENT_PREF_SEETING = "ZWfdClientPrefSetting";
    private final static String ZWFDCLIENT_IS_GET_WEIXIN_HEAD = "isGetWeiXinHead";

    /**
     * Requests user-info scope authorization through the IWXAPI client. The state field carries
     * the current time in milliseconds as a decimal string.
     */
    private void sendAuthRequest() {
        LogUtils.d(TAG, "sendAuthRequest");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = System.currentTimeMillis() + "";
        iWxApi.sendReq(req);
    }

    /**
     * Reads the soft-AP state by reflection on WifiManager.getWifiApState. Any of the caught
     * reflective failures returns -1, which needPromptToast treats as not closing.
     */
    private int getWifiState() {
        Class<?> wifiManagerClass;
        try {
            wifiManagerClass = Class.forName("android.net.wifi.WifiManager");
            Method getWifiApState = wifiManagerClass.getMethod("getWifiApState");
            return (Integer) getWifiApState.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            return -1;
        } catch (ClassNotFoundException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        } catch (IllegalArgumentException e) {
            return -1;
        } catch (InvocationTargetException e) {
            return -1;
        }
    }

    /**
     * Returns true, after showing a toast, only while the state is 10; callers then drop the
     * click.
     */
    private boolean needPromptToast() {
        boolean ret = false;
        int state = getWifiState();
        // 10: the soft AP is being disabled
        if (state == 10) {
            Toast.makeText(this, R.string.wfd_soft_ap_closing, Toast.LENGTH_SHORT).show();
            ret = true;
        }
        return ret;
    }

    /**
     * Finishes this screen when PPTVPlayerActivity.startDownloadData broadcasts, so it is no
     * longer in the back stack behind the player.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "action is " + action + " CurrentState is ");
            if (action.equals(WfdUtils.ACTION_PLAYER_STARTED_DOWNLOAD_DATA)) {
                finish();
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The checks run in this order and the first hit wins: one toast, no navigation.
        if (mConflictManager.isSingleHandOn()) {
            Toast.makeText(this, R.string.wfd_conflict_app_one_hand, Toast.LENGTH_SHORT).show();
        } else if (mConflictManager.isSplitscreenSlideOpen()) {
            Toast.makeText(this, R.string.wfd_conflict_app_screen_split, Toast.LENGTH_SHORT).show();
        } else if (mConflictManager.isSuperSnap()) {
            Toast.makeText(this, R.string.wfd_conflict_app_screen_record, Toast.LENGTH_SHORT).show();
        } else {
            switch (view.getId()) {
                case R.id.display_to_phone:
                    Intent intent = new Intent();
                    // The nickname extra is added only once authorization was recorded;
                    // prefs.getString yields null if the nickname key is missing.
                    if (prefs.getBoolean(ZWFDCLIENT_IS_GET_WEIXIN_HEAD, false)) {
                        intent.putExtra("nickname", prefs.getString("nickname", null));
                    }
                    // The soft-AP check guards the phone and accept paths, not the TV path.
                    if (needPromptToast()) {
                        return;
                    }
                    ComponentName component = new ComponentName(SERVER_PACKAGE_NAME,
                            SETUP_WFD_PHONE_ACTIVITY);
                    intent.setComponent(component);
                    // Started for a result so that onActivityResult can stamp mServerBackTime when
                    // the setup screen returns.
                    startActivityForResult(intent, START_SERVER_REQUEST_CODE);
                    break;
                case R.id.display_to_TV:
                    final Intent intent1 = new Intent();
                    ComponentName component1 = new ComponentName(SERVER_PACKAGE_NAME,
                            WFD_TV_ACTIVITY);
                    intent1.setComponent(component1);
                    startActivity(intent1);
                    break;
                case R.id.accept_display:
                    if (needPromptToast()) {
                        return;
                    }
                    // Turns Wi-Fi on before the check below; the check reads the current
                    // connection state and does not wait for the radio to come up.
                    mWifiManager.setWifiEnabled(true);
                    boolean connectedToWfdAp = false;
                    final ConnectivityManager manager = (ConnectivityManager) getSystemService
                            (Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo != null) {
                        LogUtils.d(TAG, "isAvailable:" + networkInfo);
                        LogUtils.d(TAG, "isConnected:" + networkInfo.isConnected());
                    }
                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiInfo info = mWifiManager.getConnectionInfo();
                        if (info != null) {
                            LogUtils.d(TAG, "info:" + info.getSSID());
                        }
                        // WifiInfo reports a readable SSID wrapped in double quotes, so the prefix
                        // test includes the leading quote. For example, with PREF "ab", an SSID
                        // reported as "\"ab12\"" matches.
                        if (null != info && info.getSSID().startsWith("\"" + WfdUtils.PREF)) {
                            connectedToWfdAp = true;
                        }
                    }
                    final Intent intent2;
                    // A device already on a matching access point goes straight to
                    // ApConnectedActivity; otherwise CheckApActivity runs first.
                    if (connectedToWfdAp) {
                        intent2 = new Intent(this, ApConnectedActivity.class);
                    } else {
                        intent2 = new Intent(this, CheckApActivity.class);
                    }
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Launches CtaPermissonActivity and returns true unless WFD_CTA_PERMISSION is stored as false;
     * nothing in this class stores it.
     */
    private boolean tryShowCtaPermission() {
        boolean ret = false;
        SharedPreferences pref = getSharedPreferences(WfdUtils.WFD_PREFERENCE,
                Context.MODE_PRIVATE);
        boolean withCtaPermission = pref.getBoolean(WFD_CTA_PERMISSION, true);
        if (withCtaPermission) {
            Intent intent = new Intent(this, CtaPermissonActivity.class);
            startActivity(intent);
            ret = true;
        }

        return ret;
    }

    /**
     * Launches StartPageActivity only for WfdUtils.NUBIA_BRAND with the server installed, and only
     * while IS_START_PAGE_SHOWED is false or absent.
     */
    private boolean tryShowStartPage() {
        boolean ret = false;
        if (WfdUtils.NUBIA_BRAND.equals(Build.BRAND) && WfdUtils.isWfdServerInstall(this)) {
            SharedPreferences pref = getSharedPreferences(WfdUtils.WFD_PREFERENCE,
                    Context.MODE_PRIVATE);
            boolean showStartPage = !pref.getBoolean(WfdUtils.IS_START_PAGE_SHOWED, false);
            if (showStartPage) {
                Intent intent = new Intent(this, StartPageActivity.class);
                startActivity(intent);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult requestCode " + requestCode + " resultCode "
                + resultCode);
        // Other request codes are only logged, and resultCode and data are not used.
        if (requestCode == START_SERVER_REQUEST_CODE) {
            mServerBackTime = System.currentTimeMillis();
        }
    }
}
