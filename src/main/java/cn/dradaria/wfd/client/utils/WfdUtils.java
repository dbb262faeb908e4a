/*
 * Static helpers shared by the client: writing a boolean preference, showing and hiding the soft
 * keyboard, joining a Wi-Fi network by SSID, joining strings, starting an activity, building a
 * readable device name and checking whether the server package is installed. Only the Wi-Fi
 * helpers share state. tryConnect registers a network configuration and passes the returned id to
 * connectByReflect. connectByReflect finds a connect method on the WifiManager by reflection and
 * keeps it in a static field, so the lookup runs once per process.
 */
package cn.dradaria.wfd.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

/**
 * 工具类
 * 
 */
public class WfdUtils {

    /**
     * Name of the private preference file that setWfdSharedPreference writes into.
     */
    public static String WFD_PREFERENCE = "wfd_preference";

    public static String IS_START_PAGE_SHOWED = "wfd_is_start_page_showed";

    public static String PREF = "NUBIA_WFD_";

    public static String PLAYER_SOURCE_URL = "rtsp://192.168.43.1:8554/streamer";

    public static final String CONTROLLER_NAME = "controllerName";

    /**
     * Matches the -1 that WifiManager.addNetwork returns when the configuration is rejected.
     */
    public static final int ADD_NETWORK_FAILED = -1;

    public static final String NUBIA_BRAND = "nubia";

    public static final String ACTION_PLAYER_STARTED_DOWNLOAD_DATA = "cn.dradaria.wfd.client.STARTED_DOWNLOAD_DATA";

    private final static String SERVER_PACKAGE_NAME = "cn.dradaria.wfd.server";

    /**
     * Filled on the first connectByReflect call and reused afterwards, so every WifiManager
     * instance goes through the same Method object.
     */
    private static Method mConnectMethod;

    private static String TAG = "WfdUtils";

    /**
     * 设置sharePreference
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void setWfdSharedPreference(Context context, String key,
            boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WFD_PREFERENCE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        // apply queues the disk write in the background, so the value is visible to readers at
        // once, but the write is not finished when this returns.
        edit.apply();
    }

    /**
     * 显示软键盘
     * 
     * @param context
     * @param view
     */
    public static void showShoftInput(final Context context, final View view) {
        if (view != null) {
            // The 390 ms delay gives the view time to be laid out and focused before the keyboard
            // is asked for. A context that is null by the time the task runs makes the call do
            // nothing.
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view,
                                InputMethodManager.SHOW_FORCED);
                    }
                }
            }, 390);
        }
    }

    /**
     * 隐藏软键盘
     * 
     * @param activity
     */
    public static void hidShoftInput(Activity activity) {
        LogUtils.d(TAG, "hidShoftInput");
        if (activity != null) {
            View focusView = activity.getCurrentFocus();
            LogUtils.d(TAG, "focusView:" + focusView);
            if (focusView != null) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token comes from the focused view, so with no focus there is no
                // window to close the keyboard for, and the method returns early.
                imm.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
            }
        }
    }

    /**
     * 尝试连接SSID为ssid的网络
     * 
     * @param SSID
     * @param manager
     * @return
     */
    public static int tryConnect(String SSID, WifiManager manager) {
        // 构造WifiConfiguration，这里最好写个单例
        WfdWifiConfiguration wificfg = WfdWifiConfiguration.getsInstance();
        // WifiConfiguration expects SSID and key as quoted strings, so both get literal double
        // quotes. The key is the SSID itself: for SSID abc, both fields become "abc".
        wificfg.SSID = "\"" + SSID + "\"";
        wificfg.preSharedKey = "\"" + SSID + "\"";
        // Wi-Fi is switched on before the configuration is added.
        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }
        int netId = manager.addNetwork(wificfg);
        LogUtils.d(TAG, "netId:" + netId);
        // The connect step only runs when addNetwork returned a real id.
        if (ADD_NETWORK_FAILED != netId) {
            connectByReflect(netId, manager);
        }

        return netId;
    }

    public static void connectByReflect(int netId, WifiManager manager) {
        if (ADD_NETWORK_FAILED == netId) {
            LogUtils.i(TAG, "not add network sucess");
        }
        // The search takes the first public method named connect whose first parameter is an int.
        // If none matches, the field stays null, the invoke below throws, and the catch logs the
        // error.
        if (null == mConnectMethod) {
            Class clasz = manager.getClass();
            Method[] methods = clasz.getMethods();
            for (Method mt : methods) {
                if ("connect".equals(mt.getName())
                        && (mt.getParameterTypes()[0] == Integer.TYPE)) {
                    mConnectMethod = mt;
                    break;
                }
            }
        }
        try {
            mConnectMethod.setAccessible(true);
            // The second argument is passed as null, matching the two-argument form that was
            // found. Any failure inside the call is only logged, so the caller still gets its
            // netId back.
            mConnectMethod.invoke(manager, netId, null);
        } catch (Exception e) {
            LogUtils.e(TAG, "reflect error:" + e.toString());
        }
    }

    /**
     * 将字符数组拼接为字符串
     * 
     * @param strs
     * @return
     */
    public static String arrayToString(String[] strs) {
        String result;
        // A null array gives an empty string, and null elements are skipped. For example, {"a",
        // null, "b"} gives "ab".
        if (strs == null) {
            result = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (String string : strs) {
                if (string != null) {
                    builder.append(string);
                }
            }
            result = builder.toString();
        }

        return result;
    }

    /**
     * Start a activity
     * 
     * @param context
     * @param clasz
     */
    public static void startActivity(Context context, Class clasz) {
        Intent playerIntent = new Intent(context, clasz);
        context.startActivity(playerIntent);
    }

    /**
     * 获得设备名称（型号以厂商开头时只返回型号，否则返回“厂商 型号”，首字母大写）
     * 
     * @return
     */
    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Avoids repeating the maker's name. With manufacturer "acme" and model "acme X1", the
        // result is "Acme X1". With model "Z5", the result is "Acme Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    
    private static String capitalize(String s) {
        // Null or empty input gives "", and an upper-case first character leaves the string as it
        // is.
        if ((s == null) || (s.length() == 0)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    public static boolean isWfdServerInstall(Context context){
        try {
            // A missing package throws NameNotFoundException. That exception is swallowed, so the
            // method returns false.
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(SERVER_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (pi != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return false;
    }
}
