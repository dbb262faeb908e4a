/*
 * Declares seven callbacks that an implementer supplies to receive playback events; nothing here
 * calls them or sets their order.
 */
package android.slkmedia.mediaplayer;

public interface VideoViewListener {
	public void onPrepared();
	public void onError(int what, int extra);
	public void onInfo(int what, int extra);
	public void onCompletion();
	public void onVideoSizeChanged(int width, int height);
	public void onBufferingUpdate(int percent);
	/**
	 * Unlike the other callbacks, this one starts with a capital O, so implementations must use
	 * this exact spelling.
	 */
	public void OnSeekComplete();
}
