/*
 * Runs a full-screen player activity that follows a remote sender's session state; subclasses
 * supply pausePlay, startPlay, stopPlay and startDownloadData, and this base class decides when to
 * call them. State changes from the ServerState singleton are posted onto PlayerHandler. There
 * they pause, resume or finish playback, start a Wi-Fi reconnect loop, and refresh an ongoing
 * notification. Lifecycle callbacks register broadcast receivers, set the isPause flag that gates
 * playback calls, and switch a floating overlay button between a disconnect action and a
 * return-to-player action. onDestroy undoes all of this: it stops playback, removes the overlay
 * and notification, forgets the saved Wi-Fi network and clears the running status.
 */
package cn.dradaria.wfd.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RemoteViews;

import cn.dradaria.commonui.actionbar.app.ActionBar;
import cn.dradaria.commonui.actionbar.app.ActionBarActivity;
import cn.dradaria.commonui.app.AlertDialog;
import cn.dradaria.commonui.app.NubiaCenterAlertDialog;
import cn.dradaria.wfd.R;
import cn.dradaria.wfd.RunningStatusProvider;
import cn.dradaria.wfd.client.ServerState.IServerStateListener;
import cn.dradaria.wfd.client.http.HttpServer;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;
import cn.dradaria.wfd.client.widget.FloatButton;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class AbstractPlayerActivity extends ActionBarActivity {

    /**
     * One notification id is used for every notify call and for the cancel in onDestroy, so each
     * update replaces the previous notification instead of adding a new one.
     */
    public static final int          NOTIFYCATION_ID      = 1023;

    private static final String     TAG                           = "AbstractPlayerActivity";

    private static final String NOTIFICATION_CONTENT_INTENT = "cn.dradaria.wfd.client.action.NITIFICATION_CONTECNT";

    /**
     * PlayerHandler message that makes one reconnect attempt to the saved network and then
     * schedules TRY_CONNECT_SOFT_AP_TIMEOUT.
     */
    private static final int TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT = 2;

    /**
     * PlayerHandler message sent when an attempt has waited its delay; it simply queues the next
     * TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT.
     */
    private static final int TRY_CONNECT_SOFT_AP_TIMEOUT = 3;

    /**
     * PlayerHandler message queued from onResume that puts the floating button into disconnect
     * mode.
     */
    private static final int FLOAT_BTN_SHOW_DISCONNECT = 0;

    /**
     * PlayerHandler message queued from onPause that puts the floating button into
     * return-to-player mode.
     */
    private static final int FLOAT_BTN_SHOW_RETURN_TO_WFD = 1;

    protected PlayerHandler mHandler;

    /**
     * Milliseconds before the first reconnect attempt after an exceptional stop, and again between
     * attempts.
     */
    private static final int TRY_CONNECT_SOFT_AP_WHEN_TIMEOUT_DELAY = 4500;

    private HttpServer           mHttpServer;

    private WindowManager        mWindowManager;

    private FloatButton mFloatBtn;
    
    /**
     * Broadcast by the notification's cancel button and handled by mNotifycationReceiver, which
     * finishes the activity.
     */
    private final String WFD_CLIENT_FINISH_ACTION = "cn.dradaria.wfd.client.ACTION_FINISH";
    
    protected abstract void pausePlay();
    protected abstract void startPlay();
    protected abstract void stopPlay();
    protected abstract void startDownloadData();
    
    private AlertDialog mDialog;
    private WifiManager mWifiManger;
    
    /**
     * Set when the home or recent-apps key is seen or when the return-to-player mode is applied,
     * and cleared in onResume; onPause reads it to decide on the back-home hint.
     */
    private boolean mIsHomeKeyPressed = false;
    
    private static final String REASON = "reason";
    private static final String HOMEKEY = "homekey";
    private static final String RECENT_APPS = "recentapps"; 
    
    private NotificationManager mNotificationManager;
    private RemoteViews mNotifyView;
    private Notification notification;
    /**
     * Hint dialog shown on leaving the player, until its button is tapped once.
     */
    private NubiaCenterAlertDialog mBackHomeDialog;
    private boolean isBackKeyPress = false;
    
    private SharedPreferences prefs;
    private static final String ZWFDCLIENT_PREF_SEETING = "ZWfdClientPrefSetting";
    private static final String ZWFDCLIENT_IS_FIRST_BACK_HOME = "isFirstBckHome";
    
    /**
     * True from the end of onPause until onResume; while true, state changes leave playback alone
     * and do not call startPlay or pausePlay.
     */
    private boolean isPause = false;
    
    /**
     * Both the home key and the recent-apps key arrive as ACTION_CLOSE_SYSTEM_DIALOGS with a
     * reason extra; either counts as leaving, and a broadcast with no reason is ignored.
     */
    private BroadcastReceiver mHomeKeyReceiver = new BroadcastReceiver() {    
        @Override    
        public void onReceive(Context context, Intent intent) {    
            String action = intent.getAction();
            if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {    
                String reason = intent.getStringExtra(REASON);    
                if(reason != null) {    
                    if(reason.equals(HOMEKEY)||reason.equals(RECENT_APPS)) {    
                        mIsHomeKeyPressed = true;
                        LogUtils.d(TAG, "home key press");
                    }    
                }    
            }    
        }    
    }; 
    
    private BroadcastReceiver mNotifycationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WFD_CLIENT_FINISH_ACTION.equals(action)) {
                finish();
            }
        }
    };
    
    
    /**
     * Registered only between onResume and onPause, so it can end the reconnect loop and restart
     * playback only while the player is in the foreground.
     */
    private BroadcastReceiver mWifiStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                LogUtils.d(TAG, "received network state changed action");
                String extraInfo = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                boolean connState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // EXTRA_NO_CONNECTIVITY being false means a connection exists; the extra info must
                // also contain WfdUtils.PREF before both pending reconnect messages are dropped.
                if(connState == false && extraInfo != null && extraInfo.contains(WfdUtils.PREF)) {
                    mHandler.removeMessages(TRY_CONNECT_SOFT_AP_TIMEOUT);
                    mHandler.removeMessages(TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT);
                    int state = ServerState.getInstance().getState();
                    LogUtils.d(TAG, "mWifiStateChangeReceiver state is " + state);
                    if (ServerState.getInstance().isWfdStart() && !isPause) {
                        startPlay();
                    }
                }
            }
        }
    };
    
    public WifiManager getWifiManager() {
        return mWifiManger;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only works before any content is added, so it runs ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(ZWFDCLIENT_PREF_SEETING, Context.MODE_PRIVATE);
        // The button is only inflated here; updateFloatBtnVisibility(true) adds it to the window
        // manager on first use.
        mFloatBtn = (FloatButton) View.inflate(this,R.layout.float_btn_container,null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initNotifyView();
        initBackHomeDialog();
        
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWifiManger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mHandler = new PlayerHandler(this);
        // Each callback is posted to mHandler, so the work runs on the main thread whatever thread
        // ServerState calls onChange from.
        mServerStateListener = new IServerStateListener() {
            @Override
            public void onChange(final int state) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mDialog != null) {
                            mDialog.dismiss();
                        }
                        // the sender is heard again: a reconnect in progress ends, WFD_SERVER_STOP_EXCEPTIONAL starts it anew
                        mHandler.removeMessages(TRY_CONNECT_SOFT_AP_TIMEOUT);
                        mHandler.removeMessages(TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT);
                        // When the player is in the background, onPause has already paused
                        // playback, so only a foreground pause hides the button and calls
                        // pausePlay.
                        if (state == ServerState.WFD_SERVER_PAUSE) {
                            if (!isPause) {
                                updateFloatBtnVisibility(false);
                                pausePlay();
                            }
                            updateNotifycationView(state);
                            // The first button pair finishes the activity under the disconnect
                            // label; the second sends the user to the home screen under the
                            // keep-waiting label.
                            updateFakeDialog(true, getString(R.string.notification_pause), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            }, getString(R.string.disconnect_wfd), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    AbstractPlayerActivity.this.startActivity(intent);
                                }
                            }, getString(R.string.keep_wait));
                            
                        } else if (state == ServerState.WFD_SERVER_RESUME){
                            // Resume closes the dialog and restarts playback, but only while the
                            // player is in the foreground.
                            updateFakeDialog(false, null, null, null, null, null);
                            if (!isPause) {
                                startPlay();
                            }
                        } else if (state == ServerState.WFD_SERVER_STOP) {
                            updateFloatBtnVisibility(false);
                            // finish leads to onDestroy, which stops playback and releases the
                            // network, server and notification.
                            finish();
                        } else if (state == ServerState.WFD_SERVER_STARTING) {
                        	LogUtils.d(TAG, " WFD_SERVER_STARTING ");
                            updateFakeDialog(false, null, null, null, null, null);
                            if (!isPause) {
                                startPlay();
                            }
                        } else if (state == ServerState.WFD_SERVER_STOP_EXCEPTIONAL) {
                            // An abnormal stop pauses playback, shows the reconnecting
                            // notification and starts the reconnect loop.
                            if (!isPause) {
                                pausePlay();
                                updateFloatBtnVisibility(false);
                            }
                            updateNotifycationView(state);
                            // Example: after an abnormal stop at 0 ms, the first attempt runs at
                            // 4500 ms and its timeout at 9000 ms queues the next attempt at once.
                            // Attempts repeat about every 4500 ms until a new state or a matching
                            // connectivity broadcast removes both messages.
                            mHandler.sendEmptyMessageDelayed(TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT, TRY_CONNECT_SOFT_AP_WHEN_TIMEOUT_DELAY);
                            updateFakeDialog(true, getString(R.string.wfd_reconnecting_hint), new OnClickListener() {

								@Override
								public void onClick(View v) {
									finish();
								}
							}, getString(R.string.disconnect_wfd), new OnClickListener() {

								@Override
								public void onClick(View v) {
									 Intent intent = new Intent(Intent.ACTION_MAIN);
		                             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                             intent.addCategory(Intent.CATEGORY_HOME);
		                             AbstractPlayerActivity.this.startActivity(intent);
								}
							}, getString(R.string.keep_wait));
                        }
                    }
                });
            }
        };
        // Registered for the whole life of the activity, including while it is paused, and
        // unregistered in onDestroy with the same listener object.
        ServerState.getInstance().registerStateListener(mServerStateListener);
        // Marks the app as running; onDestroy clears the flag.
        RunningStatusProvider.setIsRunningAndReason(this, true, null);
    }
    
    /**
     * Builds the back-home hint once; its single button stores false under
     * ZWFDCLIENT_IS_FIRST_BACK_HOME, and onPause checks that value before showing the hint.
     */
    private void initBackHomeDialog() {
    	NubiaCenterAlertDialog.Builder builder = new NubiaCenterAlertDialog.Builder(this);
	      builder.setTitle(R.string.dialog_back_home_msg);
	      
	      builder.setNegativeButton(getString(R.string.dialog_back_home_btn), new DialogInterface.OnClickListener() {
	          
	          @Override 
	          public void onClick(DialogInterface dialog, int which) {
	              mBackHomeDialog.dismiss();
	              prefs.edit().putBoolean(ZWFDCLIENT_IS_FIRST_BACK_HOME, false).apply();
	          }
	      });
	      mBackHomeDialog = builder.create();
	      // Touching outside does not dismiss the hint, so tapping the button is what records that
	      // it has been seen.
	      mBackHomeDialog.setCanceledOnTouchOutside(false);
	      Window window = mBackHomeDialog.getWindow();
	      WindowManager.LayoutParams params = window.getAttributes();
	      params.setTitle("WFD_dialog");
	      // A toast-type window is not tied to this activity's window, which lets the hint show
	      // after the home screen has come up.
	      window.setType(WindowManager.LayoutParams.TYPE_TOAST);
	      window.setBackgroundDrawable(null);
    }
    
    
    /**
     * Builds the notification once and keeps it in a field; updateNotifycationView only changes
     * mNotifyView and posts the same object again.
     */
    private void initNotifyView() {
    	 mNotifyView = new RemoteViews(getPackageName(), R.layout.notifycation_view);
         Intent cancelIntent = new Intent(WFD_CLIENT_FINISH_ACTION);
         // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with request code 0, so the
         // cancel button always sends the current finish intent.
         PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         mNotifyView.setOnClickPendingIntent(R.id.notify_cancel, pIntent);
         
         Notification.Builder builder = new Notification.Builder(this);
         Intent contentIntent = new Intent(NOTIFICATION_CONTENT_INTENT);
         contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         PendingIntent pContentIntent = PendingIntent.getActivity(this, 11, 
         		contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         builder.setContentIntent(pContentIntent);
         builder.setSmallIcon(R.mipmap.wfd_launcher_icon);
         // An ongoing notification cannot be swiped away, so it stays until onDestroy cancels it.
         builder.setOngoing(true);
         notification = builder.build();
         notification.contentView = mNotifyView;
    }
    
    /**
     * Changes the shared RemoteViews for the given state and posts again under NOTIFYCATION_ID.
     * Example: STOP_EXCEPTIONAL sets the reconnecting summary and shows notify_value, while PAUSE
     * and STARTING hide it. Any other state changes nothing and posts the current view again.
     */
    protected void updateNotifycationView(int state) {
    	LogUtils.d(TAG, "updateNotifycationView state is " + state);
    	switch (state) {
    	case ServerState.WFD_SERVER_PAUSE:
    		mNotifyView.setTextViewText(R.id.notify_summary, getString(R.string.notification_pause));
    		mNotifyView.setViewVisibility(R.id.notify_value, View.GONE);
    		break;
    	case ServerState.WFD_SERVER_STARTING:
    		mNotifyView.setTextViewText(R.id.notify_summary, getString(R.string.notification_started));
    		mNotifyView.setViewVisibility(R.id.notify_value, View.GONE);
    		break;
    	case ServerState.WFD_SERVER_STOP_EXCEPTIONAL:
    		mNotifyView.setTextViewText(R.id.notify_summary, getString(R.string.notification_reconnecting));
    		mNotifyView.setViewVisibility(R.id.notify_value, View.VISIBLE);
    		break;
    	default:
    		break;
    	}
    	mNotificationManager.notify(NOTIFYCATION_ID, notification);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        int state = ServerState.getInstance().getState();
        LogUtils.d(TAG, "onResume state is " + state);
        // 270 here and 0 in onPause are the two rotations of the floating button, for foreground
        // and background.
        mFloatBtn.changeRotation(270);
        mIsHomeKeyPressed = false;
        isBackKeyPress = false;
        isPause = false;
        // Home-key and finish receivers are registered here but unregistered only in onDestroy, so
        // they keep listening while the activity is paused.
        registerHomeKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiStateChangeReceiver, filter);
        // Queued rather than run at once, so the button switches to disconnect mode after onResume
        // returns.
        mHandler.sendEmptyMessage(FLOAT_BTN_SHOW_DISCONNECT);
        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction(WFD_CLIENT_FINISH_ACTION);
        registerReceiver(mNotifycationReceiver, notifyFilter);
        // While the session is paused or reconnecting, the overlay stays hidden in the foreground.
        if (state == ServerState.WFD_SERVER_PAUSE || state == ServerState.WFD_SERVER_STOP_EXCEPTIONAL){
            updateFloatBtnVisibility(false);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int state = ServerState.getInstance().getState();
        LogUtils.d(TAG, "onNewIntent state is " + state);
        LogUtils.d(TAG, "onNewIntent");
    }
    
    @Override
    public void onBackPressed() {
        // Back does not finish the activity; it starts the home screen so playback stays alive in
        // the background, and the flag lets onPause show the hint.
        isBackKeyPress = true;
        Intent backToHome = new Intent(Intent.ACTION_MAIN);
        backToHome.addCategory(Intent.CATEGORY_HOME);
        backToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(backToHome);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered here so connectivity changes cannot restart playback while the activity is
        // in the background.
        unregisterReceiver(mWifiStateChangeReceiver);
        mHandler.sendEmptyMessage(FLOAT_BTN_SHOW_RETURN_TO_WFD);
        mFloatBtn.changeRotation(0);
        // The hint is shown only when leaving by back, home or recent apps, and only until its
        // button has stored false.
        if (isBackKeyPress || mIsHomeKeyPressed) {
        	boolean isFirstBack = prefs.getBoolean(ZWFDCLIENT_IS_FIRST_BACK_HOME, true);
        	if (isFirstBack) {
        		mBackHomeDialog.show();
        	}
        }
        int state = ServerState.getInstance().getState();
        
        // When the session is paused or reconnecting, the overlay is shown over other apps as soon
        // as the player leaves the foreground.
        if (state == ServerState.WFD_SERVER_PAUSE || state == ServerState.WFD_SERVER_STOP_EXCEPTIONAL) {
        	updateFloatBtnVisibility(true);
        	
        }
        LogUtils.d(TAG, "onPause state is " + state);
        if (ServerState.getInstance().isWfdStart()) {
        	pausePlay();
        }
        // Set after pausePlay, so state callbacks that run later skip their own playback calls.
        isPause = true;
    }
    
    @Override
    protected void onDestroy() {
        // Playback stops before the rest of the cleanup so that nothing is still running when the
        // receivers and listener are removed.
        stopPlay();
        // WindowManager.removeView throws for a view that was never added, so the overlay is
        // removed only if it is attached.
        if (mFloatBtn.isAttachedToWindow()) {
            mWindowManager.removeView(mFloatBtn);
        }
        Intent stopService = new Intent(ConnectionService.ACTION_STOP_SERVICE);
        sendBroadcast(stopService);
        mNotificationManager.cancel(NOTIFYCATION_ID);
        unregisterReceiver(mHomeKeyReceiver);
        unregisterReceiver(mNotifycationReceiver);
        ServerState.getInstance().unregisterStateListener(mServerStateListener);
        // Passing null drops every posted runnable and pending reconnect message, so no callback
        // touches the activity after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        int networkId = ServerState.getInstance().getCurrentNetworkId();
        LogUtils.d(TAG, "onDestroy networkId is " + networkId);
        // -1 means no saved network; any other id is removed from the Wi-Fi configuration and the
        // stored id is reset to -1.
        if (-1 != networkId) {
        	mWifiManger.removeNetwork(networkId);
        }
        if (mHttpServer != null) {
            mHttpServer.stop();
            mHttpServer = null;
        }
        ServerState.getInstance().setCurrentNetworkId(-1);
        RunningStatusProvider.setIsRunningAndReason(this, false, null);
        super.onDestroy();
    }
    
    /**
     * Kept in a field so onDestroy unregisters the same object that onCreate registered.
     */
    private IServerStateListener mServerStateListener;
   
    /**
     * Empty in this class, so the dialog calls above have a visible effect only where a subclass
     * overrides this. isAttached selects showing or hiding, and each listener goes with the text
     * that follows it.
     */
    protected void updateFakeDialog(final boolean isAttached,final String title, 
    		final OnClickListener listener1, final String text1, final OnClickListener listener2, final String text2) {
        
    }
    
    private void registerHomeKeyReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);   
        registerReceiver(mHomeKeyReceiver, filter);
    }
    
    /**
     * The parameter decides visibility: true adds the overlay on first use and shows it, false
     * only sets GONE and leaves it attached until onDestroy.
     */
    protected void updateFloatBtnVisibility(boolean isConnected) {
        if (isConnected) {
            if (!mFloatBtn.isAttachedToWindow()) {
                mWindowManager.addView(mFloatBtn, mFloatBtn.getWmParams());
            }
            mFloatBtn.setVisibility(View.VISIBLE);
        } else {
            mFloatBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * Creates the server once, with the application context, and starts it only if it is not
     * alive. If start throws IOException, the error is logged and the server stays stopped, so a
     * later call tries again.
     */
    private void initHttpServer() {
        if (mHttpServer == null) {
            mHttpServer = new HttpServer(getApplicationContext());
        }
        if (!mHttpServer.isAlive()) {
            try {
                LogUtils.d(TAG, "HttpServer start");
                mHttpServer.start();
            } catch (IOException e) {
                LogUtils.e(TAG, "HttpServer start error:" + e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A static class holding a WeakReference, so queued messages do not keep a destroyed activity
     * in memory; messages that arrive after it is collected are ignored.
     */
    private static final class PlayerHandler extends Handler {
        private WeakReference<AbstractPlayerActivity> mReference;
        
        public PlayerHandler(AbstractPlayerActivity activity) {
            mReference = new WeakReference<AbstractPlayerActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            AbstractPlayerActivity activity = mReference.get();
            if (activity != null) {
                FloatButton btn = activity.mFloatBtn;
                switch (msg.what) {
                case FLOAT_BTN_SHOW_DISCONNECT:
                    // In return mode wmParams.y holds a copy of x. Example: x=120 in return mode
                    // sets y=120; on resume, y=120 makes x=120 and y=0 and shows the button. y=0
                    // skips the copy and the show.
                    if (btn.getWmParams().y != 0) {
                        btn.getWmParams().x = btn.getWmParams().y;
                        btn.getWmParams().y = 0;
                        activity.updateFloatBtnVisibility(true);
                    }
                    
                    btn.setResumeBackground();
                    btn.setOnClickListener(new FloatBtnDisconnectClick(activity));
                    break;
                case FLOAT_BTN_SHOW_RETURN_TO_WFD:
                    // Marks the player as left, as the home-key receiver does.
                    activity.mIsHomeKeyPressed = true;
                    btn.getWmParams().y = btn.getWmParams().x;
                    btn.setPauseBackground();
                    btn.setOnClickListener(new FloatBtnReturnWfdClick(activity));
                    break;
                case TRY_CONNECT_SOFT_AP_TIMEOUT:
                	LogUtils.d(TAG, "TRY_CONNECT_SOFT_AP_TIMEOUT");
                	// A timeout does not wait again; it queues the next attempt at once.
                	sendEmptyMessage(TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT);
                	break;
                case TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT:
                	// Wi-Fi is turned on first if it is off, since the attempt needs the radio.
                	if (activity.getWifiManager() != null && !activity.getWifiManager().isWifiEnabled()) {
						activity.getWifiManager().setWifiEnabled(true);
					}
                	LogUtils.d(TAG, "TRY_CONNECT_SOFT_AP_WHEN_DISCONNECT networld id is " + ServerState.getInstance().getCurrentNetworkId());
                	// Reconnects to the network id stored in ServerState, then schedules the
                	// timeout that keeps the loop going.
                	WfdUtils.connectByReflect(ServerState.getInstance().getCurrentNetworkId(), activity.getWifiManager());
                	sendEmptyMessageDelayed(TRY_CONNECT_SOFT_AP_TIMEOUT, TRY_CONNECT_SOFT_AP_WHEN_TIMEOUT_DELAY);
                	break;
                default:
                    break;
                }
            }
        }
        
    }
    
    /**
     * Brings this activity's own class to the front through a PendingIntent with CLEAR_TOP,
     * starting it from the overlay while another app is in front; any failure is only logged.
     */
    private static final class FloatBtnReturnWfdClick implements OnClickListener {

        private WeakReference<AbstractPlayerActivity> mReference;

        public FloatBtnReturnWfdClick(AbstractPlayerActivity activity) {
            mReference = new WeakReference<AbstractPlayerActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            AbstractPlayerActivity activity = mReference.get();
            if (activity != null) {
                Intent intent = new Intent(activity, activity.getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        activity, 0, intent, 0);
                try {
                    pendingIntent.send();
                } catch (Exception e) {
                    LogUtils.e(TAG, e.toString());
                }
            }
        }
    }
    
    /**
     * Hides the floating button and shows a confirm dialog whose first pair is cancel and whose
     * second pair is disconnect. Cancel shows the button again and closes the dialog; disconnect
     * finishes the activity.
     */
    private static final class FloatBtnDisconnectClick implements OnClickListener {
        private WeakReference<AbstractPlayerActivity> mReference;
        
        public FloatBtnDisconnectClick(AbstractPlayerActivity activity) {
            mReference = new WeakReference<AbstractPlayerActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            final AbstractPlayerActivity activity = mReference.get();
            if (activity != null) {
                String title = activity.getString(R.string.wfd_disconnect_hint);
                String text1 = activity.getString(R.string.disconnect_wfd);
                OnClickListener listener1 = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                };
                String text2 = activity.getString(android.R.string.cancel);
                OnClickListener listener2 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.updateFloatBtnVisibility(true);
                        activity.updateFakeDialog(false, null, null, 
                        		null, null, null);
                    }
                };
                activity.updateFloatBtnVisibility(false);
                activity.updateFakeDialog(true, title, listener2, text2, listener1, text1);
            }
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Only logs the change; nothing in this class updates its views here.
    	super.onConfigurationChanged(newConfig);
    	 LogUtils.d(TAG, "onConfigurationChanged");
    }
}
