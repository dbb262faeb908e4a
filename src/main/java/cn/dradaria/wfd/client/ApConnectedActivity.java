/*
 * Shows the waiting screen after the phone has joined the sender's access point, and reacts to
 * state pushed through the ServerState singleton. onCreate registers a state listener and a
 * device-name listener, and onDestroy unregisters both. Listener callbacks post their work with
 * runOnUiThread before touching any view. Depending on the reported state, the screen either hands
 * over to the player activity or tears down. Teardown forgets the current Wi-Fi network, finishes,
 * and broadcasts ACTION_STOP_SERVICE so that ConnectionService stops itself.
 */
package cn.dradaria.wfd.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

public class ApConnectedActivity extends Activity{
    private static final String TAG = "ApConnectedActivity";
    /**
     * ConnectionService's receiver matches this broadcast to stop itself. It is built once in
     * onCreate and reused by each teardown path here.
     */
    private Intent stopService;
    private WifiManager mWifiManager;

    private ServerStateChange mServerStateChangeListener;
    private ServerDeviceNameChange mServerDeviceNameListener;

    private TextView mTopTextView;

    private TextView mDeviceNameView;
    private ImageView mDeviceHeadImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ap_connected);
        stopService = new Intent(ConnectionService.ACTION_STOP_SERVICE);
        // Keeps the display awake for as long as this window is shown, while the user waits for
        // the sender to start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });

        mTopTextView = (TextView)findViewById(R.id.top_text_view);
        mDeviceNameView = (TextView)findViewById(R.id.device_name);
        mDeviceHeadImageView = (ImageView) findViewById(R.id.device_headimage);

        mServerStateChangeListener = new ServerStateChange();
        ServerState.getInstance().registerStateListener(mServerStateChangeListener);

        mServerDeviceNameListener = new ServerDeviceNameChange();
        ServerState.getInstance().registerDeviceNameListener(mServerDeviceNameListener);
    }

    @Override
    protected void onDestroy() {
        ServerState.getInstance().unregisterStateListener(mServerStateChangeListener);
        ServerState.getInstance().unregisterDeviceNameListener(mServerDeviceNameListener);
        int currentState = ServerState.getInstance().getState();
        LogUtils.d(TAG, "onDestroy state is " + currentState);
        // Only the DEFAULT and UPPER_LIMIT states forget the network here. RESUME and STARTING
        // finish this screen after launching the player, which still needs the connection. The
        // STOP states have already broadcast the stop request.
        if (currentState == ServerState.WFD_SERVER_DEFAULT  || currentState == ServerState.WFD_SERVER_UPPER_LIMIT) {
            disconnect();
        }
        super.onDestroy();
    }

    /**
     * Removes the saved configuration of whatever network the device is on now, which here is the
     * sender's access point. It persists that removal, closes this screen, and asks
     * ConnectionService to stop.
     */
    private void disconnect() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int networkId = wifiInfo.getNetworkId();
        mWifiManager.removeNetwork(networkId);
        mWifiManager.saveConfiguration();
        finish();
        sendBroadcast(stopService);
    }

    /**
     * Maps server states to navigation. States not tested below are ignored.
     */
    private class ServerStateChange implements ServerState.IServerStateListener{

        @Override
        public void onChange(final int state) {
            LogUtils.d(TAG, "state:" + state);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Playback is beginning, so the player activity replaces this screen.
                    if (state == ServerState.WFD_SERVER_RESUME || state == ServerState.WFD_SERVER_STARTING) {
                        WfdUtils.startActivity(ApConnectedActivity.this, NubiaPlayerActivity.class);
                        finish();
                    } else if (state == ServerState.WFD_SERVER_STOP_EXCEPTIONAL || state == ServerState.WFD_SERVER_STOP) {
                        finish();
                        sendBroadcast(stopService);
                    }else if (state == ServerState.WFD_SERVER_UPPER_LIMIT) {
                        Toast.makeText(ApConnectedActivity.this, R.string.wfd_upper_limit, Toast.LENGTH_SHORT).show();
                        disconnect();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Runs when the sender reports its name. It switches the top text to the waiting-for-start
     * message in the title colour and shows the name beneath it.
     */
    private class ServerDeviceNameChange implements ServerState.IServerDeviceNameListener {
        @Override
        public void onChange(final String deviceName) {
            LogUtils.d(TAG, "Device name changed, new name is :" + deviceName);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTopTextView.setText(R.string.waiting_for_starting_wfd);
                    mTopTextView.setTextColor(getResources().getColor(R.color.title_text_color));
                    mDeviceNameView.setText(deviceName);
                }
            });
        }

        @Override
        public void onChange(final Bitmap headImage) {
            // A null image is ignored, so the image view keeps its current visibility and picture.
            if (headImage != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceHeadImageView.setVisibility(View.VISIBLE);
                        mDeviceHeadImageView.setImageBitmap(headImage);
                    }
                });
            }
        }
    }

}
