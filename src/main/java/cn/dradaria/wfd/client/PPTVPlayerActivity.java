/*
 * Plays a live stream from WfdUtils.PLAYER_SOURCE_URL in a VideoView and reacts to the player's
 * callbacks. onCreate rotates the overlay dialog and the connecting panel, then sets up the
 * player. startPlay calls prepareAsync, and the player reports back through onPrepared, which
 * starts playback, and through onInfo, which drives the UI. When download starts, onInfo moves the
 * notification to WFD_SERVER_STARTING, broadcasts ACTION_PLAYER_STARTED_DOWNLOAD_DATA and shows
 * the floating button; the first key frame hides the connecting panel. The remaining callbacks
 * only log.
 */
package cn.dradaria.wfd.client;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.slkmedia.mediaplayer.VideoView;
import android.slkmedia.mediaplayer.VideoViewListener;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

public class PPTVPlayerActivity extends AbstractPlayerActivity implements
        VideoViewListener {
    private static final String TAG = "PPTVPlayerActivity";
    private VideoView mVideoView = null;
    private RelativeLayout mFakeDialogContainer;
    private TextView mTitle;
    private Button mBtn1;
    private Button mBtn2;
    private LinearLayout mConnectingLayout;
    private AlertDialog mDialog;
    private Button mDisconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pptv_player);
        mFakeDialogContainer = (RelativeLayout)findViewById(R.id.dialog_container);
        LogUtils.d(TAG, "x:" + mFakeDialogContainer.getPivotX());
        LogUtils.d(TAG, "y:" + mFakeDialogContainer.getPivotY());
        // Rotates the overlay 270 degrees clockwise about the pivot logged above; the connecting
        // panel gets the same rotation, so both stay aligned.
        mFakeDialogContainer.setRotation(270);
        mTitle = (TextView) findViewById(R.id.title);
        mBtn1 = (Button) findViewById(R.id.dialog_left_button);
        mBtn2 = (Button) findViewById(R.id.dialog_right_button);
        mConnectingLayout = (LinearLayout)findViewById(R.id.connecting_layout);
        mConnectingLayout.setRotation(270);
        // Must run before startPlay, pausePlay or stopPlay, since all three use mVideoView without
        // a null check.
        initVedioView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void startPlay() {
        LogUtils.d(TAG, "startPlay");
        // Preparation is asynchronous, so playback begins only when onPrepared calls start.
        mVideoView.prepareAsync();
    }

    @Override
    protected void stopPlay() {
        LogUtils.d(TAG, "stopPlay");
        // stopPlay also releases the player, while pausePlay below only stops it.
        mVideoView.stop(false);
        mVideoView.release();
    }

    @Override
    protected void pausePlay() {
        LogUtils.d(TAG, "pausePlay");
        mVideoView.stop(false);
    }

    @Override
    protected void startDownloadData() {
        // SelectDeviceActivity registers for this action and finishes itself when it arrives.
        Intent intent = new Intent(WfdUtils.ACTION_PLAYER_STARTED_DOWNLOAD_DATA);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared() {
        LogUtils.d(TAG, "onPrepared");
        mVideoView.start();
        LogUtils.d(TAG, "Duration : " + String.valueOf(mVideoView.getDuration()));
    }

    @Override
    protected void updateFakeDialog(boolean show, String title, View.OnClickListener listener1, String
            txt1, View.OnClickListener listener2, String txt2) {
        // Hiding leaves the previous title, labels and listeners on the views; the next show
        // replaces them.
        if (!show) {
            mFakeDialogContainer.setVisibility(View.GONE);
        } else {
            mFakeDialogContainer.setVisibility(View.VISIBLE);
            mTitle.setText(title);
            mBtn1.setText(txt1);
            mBtn1.setOnClickListener(listener1);
            mBtn2.setText(txt2);
            mBtn2.setOnClickListener(listener2);
        }
    }

    @Override
    public void onError(int what, int extra) {
        // Errors are only logged; nothing here stops or retries playback.
        if (what == VideoView.ERROR_DEMUXER_READ_FAIL) {
            LogUtils.d(TAG, "fail to read data from network");
        } else if (what == VideoView.ERROR_DEMUXER_PREPARE_FAIL) {
            LogUtils.d(TAG, "fail to connect to media server");
        } else {
            LogUtils.d(TAG, "onError : " + String.valueOf(what));
        }
    }

    @Override
    public void onInfo(int what, int extra) {
        // These are separate if statements, so each code is tested on its own, but a given value
        // of what matches at most one.
        if (what == VideoView.INFO_BUFFERING_START) {
            LogUtils.d(TAG, "onInfo buffering start");
        }
        if (what == VideoView.INFO_BUFFERING_END) {
            LogUtils.d(TAG, "onInfo buffering end");
        }
        if (what == VideoView.INFO_VIDEO_RENDERING_START) {
            LogUtils.d(TAG, "onInfo video rendering start");
        }
        if (what == VideoView.INFO_CONNECTED_SERVER) {
            LogUtils.d(TAG, "connected to media server");
        }
        if (what == VideoView.INFO_DOWNLOAD_STARTED) {
            LogUtils.d(TAG, "start download media data");
            // Logs whether this callback runs on the main thread; the view changes below are
            // posted through runOnUiThread either way.
            LogUtils.d(TAG, "is main Thread:" + (Looper.myLooper() == Looper.getMainLooper()));
            // The notification update and the broadcast run on the callback's own thread; only the
            // floating-button change is posted to the UI thread.
            updateNotifycationView(ServerState.WFD_SERVER_STARTING);
            startDownloadData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFloatBtnVisibility(true);
                }
            });
        }
        if (what == VideoView.INFO_GOT_FIRST_KEY_FRAME) {
            LogUtils.d(TAG, "got first key frame");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConnectingLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onCompletion() {
        LogUtils.d(TAG, "onCompletion");
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        LogUtils.d(TAG, "onVideoSizeChanged : Width " + String.valueOf(width) + " Height " + String.valueOf
                (height));
    }

    @Override
    public void onBufferingUpdate(int percent) {
        LogUtils.d(TAG, "onBufferingUpdate : " + String.valueOf(percent) + "%");
    }

    @Override
    public void OnSeekComplete() {
        LogUtils.d(TAG, "OnSeekComplete");
    }

    private void initVedioView() {
        // setListener must come before prepareAsync, or onPrepared and onInfo would not reach this
        // activity.
        mVideoView = (VideoView) findViewById(R.id.VideoView);
        mVideoView.initialize();
        mVideoView.setListener(this);
        mVideoView.setDataSource(WfdUtils.PLAYER_SOURCE_URL, VideoView.LIVE_LOW_DELAY);
    }
}
