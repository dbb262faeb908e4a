/*
 * Shows an RTSP stream full screen on a SurfaceView through RtspPlayer, with the surface lifecycle
 * driving playback. surfaceCreated calls start, which opens a new player only while
 * ServerState.getInstance().isWfdStart() is true and the view is not already playing.
 * surfaceDestroyed calls stop, which cancels any pending start and releases the player.
 * setListener and setVideoUri must be called before the surface is created, because openVideo
 * reads both when it builds the player and does nothing without a URI. Attaching the surface and
 * calling RtspPlayer.start are deferred 500 ms through a Handler.
 */
package cn.dradaria.wfd.client.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.dradaria.rtspplayer.RtspPlayer;
import cn.dradaria.wfd.client.ServerState;
import cn.dradaria.wfd.client.utils.LogUtils;

public class VideoView extends SurfaceView {
    private static final String TAG = "meeeVideoView";
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_STOPED = 5;
    /**
     * Moves from IDLE to PLAYING or ERROR in start, and to STOPED in stop. start reopens from any
     * state but PLAYING, and stop releases from any state but STOPED.
     */
    private int mCurrentState = STATE_IDLE;
    private Context mContext;
    private RtspPlayer mRtspPlayer;
    private Handler mHandler;
    private SurfaceHolder mSurfaceHolder;
    private boolean mIsSurfaceReady = false;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private int mScreenHeight;
    private int mScreenWidth;
    private String mRtspPath;

    private RtspPlayer.Listener mListener;
    /**
     * Runs 500 ms after openVideo on the Handler's thread. It checks mRtspPlayer again because the
     * player may have been released in the meantime.
     */
    private Runnable mStartPlayRunnable = new Runnable() {
        public void run() {
            if (mRtspPlayer != null) {
                mRtspPlayer.setDisplay(mSurfaceHolder.getSurface());
                mRtspPlayer.start();
            }
        }
    };

    public VideoView(Context context) {
        super(context);
        mContext = context;
        // The Handler binds to the Looper of the thread that builds the view, so the delayed start
        // runs on that thread.
        mHandler = new Handler();
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new Handler();
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mHandler = new Handler();
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        mHandler = new Handler();
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Screen size is read once and cached. The cast means the view must be created with an
        // Activity context, and the parent's measure specs are overridden, so the view always
        // claims the full display, e.g. 1080 x 2340, whatever its layout params.
        if (mScreenWidth == 0 || mScreenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        }
        setMeasuredDimension(mScreenWidth, mScreenHeight);
    }

    public void setListener(RtspPlayer.Listener listener) {
        mListener = listener;
    }

    public void setVideoUri(String rtspUri) {
        mRtspPath = rtspUri;
    }

    private void initVideoView() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // The runnable later takes its Surface from this same holder.
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.YCbCr_420_SP);
    }

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // Playback begins from this callback, so a URI set after it is only used on the next
            // surface creation or an explicit start.
            mIsSurfaceReady = true;
            LogUtils.d(TAG, "surfaceCreated Thread@" + Thread.currentThread().getId());
            start();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            mIsSurfaceReady = false;
            stop();
        }
    };

    private void openVideo() {
        if (mRtspPath == null) {
            return;
        }
        // Any earlier player is stopped and released first, so the view holds at most one player.
        release();
        try {
            mRtspPlayer = new RtspPlayer(mContext);
            mRtspPlayer.setListener(mListener);
            // An exception from construction or setDataSource lands in the catch, which releases
            // the half-built player and leaves mRtspPlayer null, so start records STATE_ERROR.
            mRtspPlayer.setDataSource(mRtspPath);
            // Attach the surface and start playback after a short delay
            mHandler.postDelayed(mStartPlayRunnable, 500);
        } catch (Exception ex) {
            LogUtils.e(TAG, "openVideo error:" + ex);
            release();
        }
    }

    public void start() {
        LogUtils.d(TAG, "start mCurrentState is " + mCurrentState +
                " isWfdStart is " + ServerState.getInstance().isWfdStart());
        if (mCurrentState != STATE_PLAYING) {
            if (ServerState.getInstance().isWfdStart()) {
                openVideo();
                // Example: with a null URI, openVideo returns without creating a player; after a
                // stop mRtspPlayer is already null, so the state becomes STATE_ERROR.
                mCurrentState = mRtspPlayer != null ? STATE_PLAYING : STATE_ERROR;
                LogUtils.d(TAG, "start mCurrentState is " + mCurrentState);
            }
        }
    }

    public void stop() {
        // Removing the queued runnable first means no delayed start is left pending once the
        // player is gone.
        mHandler.removeCallbacks(mStartPlayRunnable);
        LogUtils.d(TAG, "stop mCurrentState is " + mCurrentState);
        if (mCurrentState != STATE_STOPED) {
            release();
            mCurrentState = STATE_STOPED;
            LogUtils.d(TAG, "stop mCurrentState is STATE_STOPED");
        }
    }

    private void release() {
        if (mRtspPlayer != null) {
            // The field is nulled last so that the runnable and later calls see no player.
            mRtspPlayer.stop();
            mRtspPlayer.release();
            mRtspPlayer = null;
        }
    }
}
