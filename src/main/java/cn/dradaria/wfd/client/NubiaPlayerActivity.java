/*
 * Plays the sender's stream from WfdUtils.PLAYER_SOURCE_URL in a VideoView and implements the
 * playback hooks of AbstractPlayerActivity. The player reports events through its onError
 * callback, and only MEDIA_FIRST_FRAME_RENDERED is acted on. That event passes WFD_SERVER_STARTING
 * to updateNotifycationView, broadcasts ACTION_PLAYER_STARTED_DOWNLOAD_DATA, and on the UI thread
 * shows the float buttons and hides the connecting overlay. startPlay and stopPlay use
 * ServerState's screen-off flag, and updateFakeDialog fills an in-layout panel that stands in for
 * a dialog.
 */
package cn.dradaria.wfd.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.rtspplayer.RtspPlayer;
import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.player.VideoView;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

public class NubiaPlayerActivity extends AbstractPlayerActivity {
    private static final String TAG = "NubiaPlayerActivity";

    private VideoView mVideoView = null;
    private RelativeLayout mFakeDialogContainer;
    private TextView mTitle;
    private Button mBtn1;
    private Button mBtn2;
    private RelativeLayout mScreenOffLayout;
    private LinearLayout mConnectingLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nubia_player);
        mFakeDialogContainer = (RelativeLayout)findViewById(R.id.dialog_container);
        LogUtils.d(TAG,"x:" + mFakeDialogContainer.getPivotX());
        LogUtils.d(TAG,"y:" + mFakeDialogContainer.getPivotY());
        // The dialog panel and the connecting overlay are both rotated 270 degrees about their
        // pivots, whose values the log lines above record.
        mFakeDialogContainer.setRotation(270);
        mTitle=(TextView)findViewById(R.id.title);
        mBtn1=(Button)findViewById(R.id.dialog_left_button);
        mBtn2=(Button)findViewById(R.id.dialog_right_button);
        mScreenOffLayout = (RelativeLayout)findViewById(R.id.screen_off_pause_bg);
        mConnectingLayout = (LinearLayout)findViewById(R.id.connecting_layout);
        mConnectingLayout.setRotation(270);
        initVideoView();
    }

    private void initVideoView(){
        mVideoView = (VideoView) findViewById(R.id.VideoView);
        mVideoView.setListener(new RtspPlayer.Listener() {
            @Override
            public void onError(int what, int extra, int mediaTimeUs) {
                LogUtils.d(TAG,"what is " + what);
                // Event codes arrive through onError even when they are not errors. Every other
                // code is only logged.
                if(what == RtspPlayer.MEDIA_FIRST_FRAME_RENDERED){
                    LogUtils.d(TAG, "MEDIA_FIRST_FRAME_RENDERED");
                    updateNotifycationView(ServerState.WFD_SERVER_STARTING);
                    startDownloadData();
                    // Only the view changes are posted to the UI thread. The notification update
                    // and the broadcast above run on whichever thread delivered the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFloatBtnVisibility(true);
                            mConnectingLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }

        });
        mVideoView.setVideoUri(WfdUtils.PLAYER_SOURCE_URL);
    }

    @Override
    protected void startPlay() {
        LogUtils.d(TAG,"startPlay");
        mScreenOffLayout.setVisibility(View.GONE);
        // Clears the screen-off flag, so a later stopPlay hides nothing unless the flag is set to
        // 1 again.
        ServerState.getInstance().setScreenOff(0);
        // The URI is set again before each start, because stopPlay leaves the view stopped.
        mVideoView.setVideoUri(WfdUtils.PLAYER_SOURCE_URL);
        mVideoView.start();
    }

    @Override
    protected void stopPlay() {
        int screenOff = ServerState.getInstance().getScreenOff();
        LogUtils.d(TAG,"stopPlay screen off is " + screenOff);
        // A flag of 1 means playback stopped because the screen went off, so the paused overlay is
        // shown over the video. Other values stop playback without it.
        if (screenOff == 1) {
            mScreenOffLayout.setVisibility(View.VISIBLE);
        }
        mVideoView.stop();
    }

    @Override
    protected void pausePlay() {
        // Pausing is a full stop of the stream, and resuming goes through startPlay.
        stopPlay();
    }

    @Override
    protected void startDownloadData() {
        Intent intent = new Intent(WfdUtils.ACTION_PLAYER_STARTED_DOWNLOAD_DATA);
        sendBroadcast(intent);
    }

    @Override
    protected void updateFakeDialog(boolean visible, String title, View.OnClickListener left_listener,
                                         String left_text, View.OnClickListener right_listener, String right_text) {
            // Hiding leaves the previous title, labels and listeners in place, and they are
            // replaced the next time the panel is shown.
            if(!visible) {
                mFakeDialogContainer.setVisibility(View.GONE);
            }else{
                mFakeDialogContainer.setVisibility(View.VISIBLE);
                mTitle.setText(title);
                mBtn1.setText(left_text);
                mBtn1.setOnClickListener(left_listener);
                mBtn2.setText(right_text);
                mBtn2.setOnClickListener(right_listener);
            }
    }

}
