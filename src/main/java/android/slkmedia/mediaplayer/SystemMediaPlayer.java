/*
 * Adapts the platform android.media.MediaPlayer to MediaPlayerInterface so the slkmedia
 * MediaPlayer can drive the system player through the same calls it uses for its other players.
 * Each slkmedia listener is stored in a field. A fixed platform listener, registered with the
 * superclass, forwards each event to that stored listener and passes along the owning slkmedia
 * MediaPlayer given to the constructor instead of the platform instance. The extra arguments the
 * interface adds, decodeType and isClearLastFrame, are accepted and dropped, so behaviour matches
 * the plain platform calls.
 */
package android.slkmedia.mediaplayer;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class SystemMediaPlayer extends android.media.MediaPlayer implements MediaPlayerInterface {
	/**
	 * Owning player handed to every forwarded callback, so listeners receive the same object they
	 * registered on; this class never calls any of its methods.
	 */
	private android.slkmedia.mediaplayer.MediaPlayer mMediaPlayer;
	
	/**
	 * The constructor registers no platform listeners; events reach slkmedia code only after the
	 * matching set...Listener method has been called.
	 */
	public SystemMediaPlayer(android.slkmedia.mediaplayer.MediaPlayer mediaPlayer) {
		mMediaPlayer = mediaPlayer;
	}
	
	/******************** SetDataSource ********************/
	@Override
	public void setDataSource(Context context, Uri uri, int decodeType) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
		// decodeType has no counterpart in the platform API and is ignored here, as it is in the
		// path-based overload below.
		super.setDataSource(context, uri);
	}

	@Override
	public void setDataSource(String path, int decodeType) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
		super.setDataSource(path);
	}
	
	/******************** Listener ********************/
	private android.slkmedia.mediaplayer.MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	/**
	 * Every event below follows this pattern: the platform calls this adapter, which reads the
	 * current slkmedia listener when the event arrives, so replacing or nulling the listener field
	 * takes effect without registering again.
	 */
	private android.media.MediaPlayer.OnBufferingUpdateListener mSystemOnBufferingUpdateListener = new android.media.MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(android.media.MediaPlayer mp, final int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, percent);
			}
		}
	};
	
	private android.slkmedia.mediaplayer.MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private android.media.MediaPlayer.OnCompletionListener mSystemCompletionListener = new android.media.MediaPlayer.OnCompletionListener() {
		public void onCompletion(android.media.MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mMediaPlayer);
			}
		}
	};

	private android.slkmedia.mediaplayer.MediaPlayer.OnErrorListener mOnErrorListener = null;
	private android.media.MediaPlayer.OnErrorListener mSystemErrorListener = new android.media.MediaPlayer.OnErrorListener() {
		public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
			if (mOnErrorListener != null) {
				return mOnErrorListener.onError(mMediaPlayer, what, extra);
			}

			// With no listener the adapter returns false, which the platform MediaPlayer treats as
			// an unhandled error and follows with an OnCompletionListener call; with a listener,
			// that listener's return value decides this instead.
			return false;
		}
	};

	private android.slkmedia.mediaplayer.MediaPlayer.OnInfoListener mOnInfoListener = null;
	/**
	 * As with errors, the listener's boolean is passed back to the platform unchanged, and false
	 * is reported when no listener is set.
	 */
	private android.media.MediaPlayer.OnInfoListener mSystemOnInfoListener = new android.media.MediaPlayer.OnInfoListener() {
		public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
			if (mOnInfoListener != null) {
				return mOnInfoListener.onInfo(mMediaPlayer, what, extra);
			}

			return false;
		}
	};

	private android.slkmedia.mediaplayer.MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private android.media.MediaPlayer.OnPreparedListener mSystemOnPreparedListener = new android.media.MediaPlayer.OnPreparedListener() {
		public void onPrepared(android.media.MediaPlayer mp) {
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mMediaPlayer);
			}
		}
	};

	private android.slkmedia.mediaplayer.MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
	private android.media.MediaPlayer.OnSeekCompleteListener mSystemOnSeekCompleteListener = new android.media.MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(android.media.MediaPlayer mp) {
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
			}
		}
	};

	private android.slkmedia.mediaplayer.MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	private android.media.MediaPlayer.OnVideoSizeChangedListener mSystemOnVideoSizeChangedListener = new android.media.MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
			if (mOnVideoSizeChangedListener != null) {
				mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, width, height);
			}
		}
	};
	
	@Override
	public void setOnBufferingUpdateListener(android.slkmedia.mediaplayer.MediaPlayer.OnBufferingUpdateListener listener) {
		// The listener is stored first and the adapter is registered after it, so passing null
		// still installs the adapter, which then silently drops buffering events; the other
		// setters below behave the same way.
		mOnBufferingUpdateListener = listener;
		super.setOnBufferingUpdateListener(mSystemOnBufferingUpdateListener);
	}

	@Override
	public void setOnCompletionListener(android.slkmedia.mediaplayer.MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
		super.setOnCompletionListener(mSystemCompletionListener);
	}

	@Override
	public void setOnErrorListener(android.slkmedia.mediaplayer.MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
		super.setOnErrorListener(mSystemErrorListener);
	}

	@Override
	public void setOnInfoListener(android.slkmedia.mediaplayer.MediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
		super.setOnInfoListener(mSystemOnInfoListener);
	}

	@Override
	public void setOnPreparedListener(android.slkmedia.mediaplayer.MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
		super.setOnPreparedListener(mSystemOnPreparedListener);
	}

	@Override
	public void setOnSeekCompleteListener(android.slkmedia.mediaplayer.MediaPlayer.OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
		super.setOnSeekCompleteListener(mSystemOnSeekCompleteListener);
	}

	@Override
	public void setOnVideoSizeChangedListener(android.slkmedia.mediaplayer.MediaPlayer.OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
		super.setOnVideoSizeChangedListener(mSystemOnVideoSizeChangedListener);
	}
	
	@Override 
	public void stop(boolean isClearLastFrame) throws IllegalStateException{
		// isClearLastFrame is ignored because the platform stop() takes no arguments.
		super.stop();
	}

	@Override
	public void setOnTimedTextListener(android.slkmedia.mediaplayer.MediaPlayer.OnTimedTextListener listener) {
	}
}
