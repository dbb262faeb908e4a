/*
 * Lets the user type a code for the sender's access point, joins that network, and waits for it to
 * connect before moving to ApConnectedActivity. Finishing input in PasswdInputView posts
 * AP_CONNECT_START with WfdUtils.PREF plus the typed text as the SSID. CheckApHandler then runs
 * WfdUtils.tryConnect on a background AsyncTask and polls every 100 ms with AP_CONNECTING. A
 * connectivity broadcast for a network whose extra info contains PREF posts AP_CONNECTED, which
 * starts ConnectionService and the next screen. Past 10 s a single extra attempt uses
 * WfdUtils.connectByReflect. Past 16 s the input is cleared and the wrong-code hint is shown.
 */
package cn.dradaria.wfd.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.commonui.actionbar.app.ActionBar;
import cn.dradaria.commonui.actionbar.app.ActionBarActivity;
import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.ConflictManager;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;
import cn.dradaria.wfd.client.widget.OnPasswordChangedListener;
import cn.dradaria.wfd.client.widget.PasswdInputView;

import java.lang.ref.WeakReference;

public class CheckApActivity extends ActionBarActivity {
    private static final String TAG = "CheckApActivity";

    private static final int AP_CONNECT_START = 0;
    private static final int AP_CONNECTED = 1;
    private static final int AP_CONNECTING = 2;

    /**
     * Both thresholds are in milliseconds and are measured from the moment tryConnect returned.
     * The first triggers the one retry, and the second ends the attempt.
     */
    private static final int CONNECT_AP_SECOND_TIME = 10000;
    private static final int CONNECT_AP_TIME_OUT = 16000;

    /**
     * This flag is static, so it is shared by every instance of this activity in the process. It
     * is cleared on success and on timeout, which allows the next attempt its own retry.
     */
    private static boolean isSecondTimeStart = false;

    private CheckApHandler mHandler;

    private ProgressBar mConnectProgress;
    private TextView mWrongPasswdView;
    private PasswdInputView mPawdInput;

    private WifiManager mWifiManger;

    /**
     * onReceive runs on the main thread, so it cannot run before onCreate has assigned mHandler,
     * even though the receiver is registered first.
     */
    private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtils.d(TAG, "received network state changed action");
                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                boolean connState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // A false EXTRA_NO_CONNECTIVITY means a network is up. The PREF check ties success
                // to the sender's network, since for Wi-Fi the extra info carries the network
                // name.
                if (!connState && extraInfo != null && extraInfo.contains(WfdUtils.PREF)) {
                    mHandler.sendEmptyMessage(AP_CONNECTED);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ConflictManager reports a conflict, the activity closes before the layout, receiver
        // or handler are set up.
        if(ConflictManager.getInstance(this).shouldStop()) {
            Toast.makeText(this, R.string.wfd_conflict_app, Toast.LENGTH_LONG).show();
            finish();
            return ;
        }

        setContentView(R.layout.check_ap);
        mWifiManger = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initReceiver();

        mPawdInput = (PasswdInputView) findViewById(R.id.passwd_input_view);

        mPawdInput.setPasswdChangeListener(new OnPasswordChangedListener() {
            
            @Override
            public void onTextChanged(String text) {
                // Typing any character hides the wrong-code hint left from a previous timeout.
                if (text != null && text.length() >= 1) {
                    updatePasswdWrongView(false);
                }
            }
            
            @Override
            public void onInputFinish(String text) {
                Message msg = new Message();
                msg.what = AP_CONNECT_START;
                // For typed text "1234" the handler receives PREF followed by "1234" as the SSID
                // to join.
                msg.obj = WfdUtils.PREF + text;
                mHandler.sendMessage(msg);
            }
        });

        mHandler = new CheckApHandler(this);
        mConnectProgress = (ProgressBar) findViewById(R.id.connect_progress);
        mWrongPasswdView = (TextView) findViewById(R.id.wrong_passwd);
        
        initActionBar();
    }

    @Override
    protected void onPause() {
        WfdUtils.hidShoftInput(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // After the early return in onCreate the receiver was never registered, and
        // unregisterReceiver throws in that case. The catch absorbs it.
        try {
            unregisterReceiver(mWifiStateChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    android.R.color.transparent));
        }
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiStateChangeReceiver, intentFilter);
    }

    private void updateProcessBar(boolean visible) {
        mConnectProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updatePasswdWrongView(boolean visible) {
        mWrongPasswdView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The handler is static and holds only a weak reference, so delayed AP_CONNECTING messages do
     * not keep a finished activity alive. Messages that arrive after the activity is collected are
     * dropped.
     */
    private final static class CheckApHandler extends Handler {

        private String mSSID;
        private long mTryConnectTime;
        /**
         * This starts as ADD_NETWORK_FAILED, so a timeout removes a network only when tryConnect
         * returned a real id.
         */
        private int mNetId = WfdUtils.ADD_NETWORK_FAILED;
        private WeakReference<CheckApActivity> mReference;
        private AsyncTask<Void, Void, Integer> mTryConnectTask;

        public CheckApHandler(CheckApActivity checkApActivity) {
            mReference = new WeakReference<CheckApActivity>(checkApActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CheckApActivity activity = mReference.get();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case AP_CONNECT_START:
                    LogUtils.d(TAG, "AP_CONNECT_START");
                    WfdUtils.hidShoftInput(activity);
                    mSSID = (String) msg.obj;
                    activity.updateProcessBar(true);
                    // Entering a new code while an attempt is still running cancels that earlier
                    // task, interrupting it if it has started.
                    if (mTryConnectTask != null && !mTryConnectTask.isCancelled()) {
                        mTryConnectTask.cancel(true);
                    }
                    mTryConnectTask = new AsyncTask<Void, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Void... params) {
                            return WfdUtils.tryConnect(mSSID, activity.mWifiManger);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // The id is published to ServerState so other components can refer to
                            // the network being joined.
                            mNetId = result;
                            ServerState.getInstance().setCurrentNetworkId(mNetId);
                            // The clock starts only after tryConnect returns, so time spent inside
                            // tryConnect does not count toward the 10 s and 16 s windows.
                            mTryConnectTime = System.currentTimeMillis();
                            sendEmptyMessageDelayed(AP_CONNECTING, 100);
                        }
                    };
                    mTryConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case AP_CONNECTED:
                    LogUtils.d(TAG, "AP_CONNECTED isSecondTimeStart is "
                            + isSecondTimeStart);
                    isSecondTimeStart = false;
                    // Stops the polling loop so that a pending tick cannot report a timeout after
                    // success.
                    removeMessages(AP_CONNECTING);
                    activity.startService(new Intent(activity, ConnectionService.class));
                    WfdUtils.startActivity(activity, ApConnectedActivity.class);
                    activity.updateProcessBar(false);
                    activity.finish();
                    break;
                case AP_CONNECTING:
                    LogUtils.d(TAG, "AP_CONNECTING isSecondTimeStart is "
                            + isSecondTimeStart);
                    // Take the example where tryConnect returns at time t. The first tick after t
                    // plus 10 s, with the flag false, calls connectByReflect and sets the flag,
                    // and later ticks skip that call. The first tick after t plus 16 s takes this
                    // branch and posts nothing, which ends polling. Math.abs keeps a backwards
                    // clock jump from giving a negative elapsed time.
                    if (Math.abs(System.currentTimeMillis() - mTryConnectTime) > CONNECT_AP_TIME_OUT) {
                        activity.updateProcessBar(false);
                        activity.updatePasswdWrongView(true);
                        activity.mPawdInput.clearPasswd();
                        activity.mPawdInput.showShoftInput();
                        isSecondTimeStart = false;
                        // Removes the configuration just added, so a wrong code is not left saved
                        // on the device.
                        if (WfdUtils.ADD_NETWORK_FAILED != mNetId) {
                            activity.mWifiManger.removeNetwork(mNetId);
                        }
                    } else {
                        if (Math.abs(System.currentTimeMillis() - mTryConnectTime) > CONNECT_AP_SECOND_TIME
                                && !isSecondTimeStart) {
                            LogUtils.d(TAG, "CONNECT_AP_SECOND_TIME mNetId is "
                                    + mNetId);
                            isSecondTimeStart = true;
                            WfdUtils.connectByReflect(mNetId, activity.mWifiManger);
                        }
                        sendEmptyMessageDelayed(AP_CONNECTING, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
