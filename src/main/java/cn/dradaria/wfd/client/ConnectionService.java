/*
 * Background service that keeps an HttpServer running while the device is on the sender's network.
 * onCreate starts the server and registers one receiver for connectivity changes and for
 * ACTION_STOP_SERVICE. If connectivity is lost, or the active network's extra info lacks
 * WfdUtils.PREF, ServerState moves to WFD_SERVER_STOP_EXCEPTIONAL and the server may be stopped.
 * If a matching network is present and no server exists, a new one is started. The stop broadcast
 * clears the device name and head image in ServerState and stops the service, after which
 * onDestroy stops the server and unregisters the receiver.
 */
package cn.dradaria.wfd.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.dradaria.wfd.client.http.HttpServer;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

import java.io.IOException;

public class ConnectionService extends Service{
    private static final String TAG = "ConnectionService";
    public static final String ACTION_STOP_SERVICE = "cn.dradaria.wfd.client.ACTION_STOP_SERVICE";
    private HttpServer mHttpServer;

    private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                boolean connState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                LogUtils.d(TAG, "received network state changed action connState is " + connState);
                // Treats three cases alike: no connectivity, no extra info, or a network other
                // than the sender's.
                if (connState || extraInfo == null
                        || (extraInfo != null && !extraInfo.contains(WfdUtils.PREF))) {
                    int currentState = ServerState.getInstance().getState();
                    // The state is changed only once. Repeated broadcasts while already stopped
                    // leave the state and server as they are.
                    if(ServerState.WFD_SERVER_STOP != currentState && ServerState.WFD_SERVER_STOP_EXCEPTIONAL != currentState){
                        ServerState.getInstance().setState(ServerState.WFD_SERVER_STOP_EXCEPTIONAL);
                        // In DEFAULT the server is left running. Otherwise it is stopped and the
                        // field is nulled, so the next matching broadcast builds a fresh server.
                        if (currentState != ServerState.WFD_SERVER_DEFAULT && mHttpServer != null) {
                            LogUtils.d(TAG, "HttpServer stop");
                            mHttpServer.stop();
                            mHttpServer = null;
                        }
                    }
                }
                // The null check keeps a second server from being created while one already
                // exists.
                if (!connState && extraInfo != null && extraInfo.contains(WfdUtils.PREF)
                        && null == mHttpServer) {
                    initHttpServer();
                }
            }else if(action.equals(ACTION_STOP_SERVICE)){
                LogUtils.d(TAG, "stop service ");
                ServerState.getInstance().setServerDeviceName(null);
                ServerState.getInstance().setServerDeviceHeadImage(null);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHttpServer();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ACTION_STOP_SERVICE);
        registerReceiver(mWifiStateChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if(mHttpServer != null){
            mHttpServer.stop();
        }
        unregisterReceiver(mWifiStateChangeReceiver);
        super.onDestroy();
    }

    /**
     * Creates a new instance on every call. When start throws, the field returns to null, so a
     * later matching connectivity broadcast tries again.
     */
    private void initHttpServer() {
        mHttpServer = new HttpServer(getApplicationContext());
        if (!mHttpServer.isAlive()) {
            try {
                LogUtils.d(TAG, "HttpServer start");
                mHttpServer.start();
            } catch (IOException e) {
                LogUtils.e(TAG, "HttpServer start error:" + e);
                e.printStackTrace();
                mHttpServer = null;
            }
        }
    }

}
