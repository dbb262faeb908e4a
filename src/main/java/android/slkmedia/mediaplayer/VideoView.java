/*
 * Provides a SurfaceView that owns an slkmedia MediaPlayer, connects the view's surface to it and
 * republishes the player's events to a single VideoViewListener. Callers must call initialize()
 * first, which registers the surface callback and creates the player with this view's forwarding
 * listeners. While no player exists, including after release(), control methods do nothing and the
 * getters return 0. The surface callbacks and prepareAsync() share mCurrentSurfaceHolder, so the
 * player receives the display whichever happens first, and source errors reach the listener
 * instead of being thrown.
 */
package android.slkmedia.mediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class VideoView extends SurfaceView {
	private static final String TAG = "VideoView";
	
	/******************** SLKPlayer Info Meaning ********************/
	public static final int INFO_NOT_SEEKABLE = 404;
	/**
	 * Named codes for the what argument of VideoViewListener.onInfo; this view passes what through
	 * from the player unchanged and checks none of them.
	 */
	public static final int INFO_BUFFERING_START = 401;
	public static final int INFO_BUFFERING_END = 402;
	public static final int INFO_VIDEO_RENDERING_START = 403;
	public static final int INFO_AUDIO_EOS = 405;
	public static final int INFO_ASYNC_PREPARE_ALREADY_PENDING = 406;
	
	public static final int INFO_CONNECTED_SERVER = 601;
	public static final int INFO_DOWNLOAD_STARTED = 602;
	public static final int INFO_GOT_FIRST_KEY_FRAME = 603;
	
	public static final int INFO_REAL_BITRATE = 410;
	public static final int INFO_REAL_FPS = 411;
	public static final int INFO_REAL_BUFFER_DURATION = 412;
	/******************** SLKPlayer Info Meaning ********************/

	
	/******************** SLKPlayer Error Meaning ********************/
	public static final int ERROR_UNKNOWN = 201;
	/**
	 * Error codes for VideoViewListener.onError; the view raises only ERROR_SOURCE_URL_INVALID
	 * itself, and every other code is passed through from the player.
	 */
	public static final int ERROR_DEMUXER_READ_FAIL = 210;
	public static final int ERROR_VIDEO_DECODE_FAIL = 211;
	public static final int ERROR_AUDIO_DECODE_FAIL = 212;
	public static final int ERROR_SOURCE_URL_INVALID = 301;
	public static final int ERROR_DEMUXER_PREPARE_FAIL = 302;
	public static final int ERROR_VIDEO_DECODER_OPEN_FAIL = 303;
	public static final int ERROR_VIDEO_RENDER_OPEN_FAIL = 304;
	public static final int ERROR_AUDIO_PLAYER_PREPARE_FAIL = 305;
	/******************** SLKPlayer Error Meaning ********************/
	
	/******************** Define Type ********************/
	public static final int UNKNOWN = 0;
	/**
	 * Source types given as the type argument of setDataSource and forwarded unchanged to the
	 * player.
	 */
	public static final int LIVE_HIGH_DELAY = 1;
	public static final int LIVE_LOW_DELAY = 2;
	public static final int VOD_HIGH_CACHE = 3;
	public static final int VOD_LOW_CACHE = 4;
	public static final int LOCAL_FILE = 5;
	/******************** Define Type ********************/

	
	/******************** Global Variable ********************/
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Single listener slot: setListener replaces it, and each forwarder reads it when the event
	 * arrives, so events raised before setListener are dropped.
	 */
	private VideoViewListener mVideoViewListener = null;
	/******************** Global Variable ********************/
	
	
	public VideoView(Context context){
		super(context);
	}
	
	public VideoView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public VideoView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns 0 both before initialize() and after release(), so callers cannot tell an absent
	 * player from position zero.
	 */
	public int getCurrentPosition() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}
	
	public int getDuration() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.getDuration();
		} else {
			return 0;
		}
	}
	
	public void initialize() {
		getHolder().addCallback(mSHCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	    // The player is created without a display; it gets one later from the surface callbacks or
	    // from prepareAsync().
	    mMediaPlayer = new MediaPlayer();
	    
	    // Every player event is routed through this view's forwarders, which drop the player
	    // argument before calling VideoViewListener.
	    mMediaPlayer.setScreenOnWhilePlaying(true);
	    mMediaPlayer.setOnPreparedListener(mOnMediaPlayerPreparedListener);
	    mMediaPlayer.setOnErrorListener(mOnMediaPlayerOnErrorListener);
	    mMediaPlayer.setOnInfoListener(mOnMediaPlayerOnInfoListener);
	    mMediaPlayer.setOnCompletionListener(mOnMediaPlayerCompletionListener);
	    mMediaPlayer.setOnVideoSizeChangedListener(mOnMediaPlayerVideoSizeChangedListener);
	    mMediaPlayer.setOnBufferingUpdateListener(mOnMediaPlayerBufferingUpdateListener);
	    mMediaPlayer.setOnSeekCompleteListener(mOnMediaPlayerSeekCompleteListener);
	}
	
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}
	
	public void prepareAsync() {
		if (mMediaPlayer != null) {
			// Attaches the last known holder before preparing. It is null if the surface does not
			// exist yet or was destroyed, in which case surfaceCreated attaches the new holder
			// later.
			mMediaPlayer.setDisplay(mCurrentSurfaceHolder);
			mMediaPlayer.prepareAsync();
		}
	}
	
	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			// Clearing the field makes every later call a no-op until initialize() creates a new
			// player.
			mMediaPlayer = null;
		}
	}
	
	public void seekTo(int pos) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(pos);
		}
	}
	
	public void setDataSource(String path, int type) {
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.setDataSource(path, type);
			} catch (IllegalStateException | IllegalArgumentException | SecurityException | IOException e) {
				// A rejected source is reported through the listener as ERROR_SOURCE_URL_INVALID
				// with extra 0 instead of being thrown; with no listener set, the failure is only
				// printed.
				e.printStackTrace();
				if (mVideoViewListener != null) {
					mVideoViewListener.onError(ERROR_SOURCE_URL_INVALID, 0);
				}
			}
		}
	}
	
	/**
	 * Holder of the live surface, kept so prepareAsync() can attach it; it is set on create and
	 * change and cleared on destroy.
	 */
	private SurfaceHolder mCurrentSurfaceHolder = null;
	SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.v(TAG, "surfaceChanged");

			mCurrentSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "surfaceCreated");

			mCurrentSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "surfaceDestroyed");

			// Detaching on destroy keeps the player from drawing into a surface that is no longer
			// valid once this callback returns.
			mCurrentSurfaceHolder = null;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(null);
			}
		}
	};
	
	
	/******************** Control Listener ********************/
	public void setListener(VideoViewListener videoViewListener) {
		mVideoViewListener = videoViewListener;
	}
	
	MediaPlayer.OnPreparedListener mOnMediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onPrepared();
			}
		}
	};
	
	MediaPlayer.OnErrorListener mOnMediaPlayerOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onError(what, extra);
			}
			
			// Every error is reported to the player as handled, whether or not a listener exists;
			// through SystemMediaPlayer this true reaches the platform player, which then skips
			// its completion callback.
			return true;
		}
	};
	
	MediaPlayer.OnInfoListener mOnMediaPlayerOnInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onInfo(what, extra);
			}
			
			// Info events are likewise always reported as handled, with or without a listener.
			return true;
		}
	};
	
	MediaPlayer.OnCompletionListener mOnMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onCompletion();
			}
		}
	};
	
	MediaPlayer.OnVideoSizeChangedListener mOnMediaPlayerVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onVideoSizeChanged(width, height);
			}
		}
	};
	
	MediaPlayer.OnBufferingUpdateListener mOnMediaPlayerBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mVideoViewListener != null) {
				mVideoViewListener.onBufferingUpdate(percent);
			}
		}
	};
	
	MediaPlayer.OnSeekCompleteListener mOnMediaPlayerSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (mVideoViewListener != null) {
				mVideoViewListener.OnSeekComplete();
			}
		}
	};
	/******************** Control Listener ********************/

	public void start(){
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	public void stop(boolean isClearLastFrame){
		if (mMediaPlayer != null) {
			// The flag is forwarded as is; SystemMediaPlayer ignores it, so any effect depends on
			// which player backs the MediaPlayer.
			mMediaPlayer.stop(isClearLastFrame);
		}
	}
}
