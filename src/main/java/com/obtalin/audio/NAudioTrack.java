package com.obtalin.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;

public class NAudioTrack {
	/**
	 * Denotes a successful operation.
	 */
	public static final int STATE_INITIALIZED = 1;
	/**
	 * Indicates the playback state of the NAudioTrack instance
	 */
	public static final int PLAYSTATE_STOPPED = 1;
	/**
	 * Indicates the playback state of the NAudioTrack instance
	 */
	public static final int PLAYSTATE_PAUSED = 2;
	/**
	 * Indicates the playback state of the NAudioTrack instance
	 */
	public static final int PLAYSTATE_PLAYING = 3;
	private static final int NATIVE_EVENT_MARKER = 2;
	private static final int NATIVE_EVENT_NEW_POS = 4;

	static {
		System.loadLibrary("audio-play");
	}

	public static native void reverseBytes(ByteBuffer immutableBuffer, byte[] target, int[] readedSize);
	public static native void reverseBytesAndWaterMark(ByteBuffer audioBuffer, byte[] waterMark, byte[] buffer, int[] outSize);
	public static native void compressBytes(ByteBuffer audioBuffer, byte[] buffer, int[] outSize, int[] inChannel, int[] outChannel);
	public native boolean createAudioPlayer(int channel, int sampleRate);
	public native void play();
	public native void createEngine();
	public native void stop();
	public native boolean write(ByteBuffer audioBuffer, int sizeInBytes, int channels);
	public native int getState();
	public native int getPlayState();
	public native int getPlaybackHeadMs();
	public native void shutdown();
	public native void setPlayingAudioPlayer(boolean isPlaying);
	public native void setVolumeAudioPlayer(int volume);
	public native void setMute(boolean mute);
	public native void setNotificationMarkerPosition(int markerInFrames);
	public native void setPositionNotificationPeriod(int periodInFrames);
	public native int getChannelCount();

	private EventHandlerDelegate mEventHandlerDelegate;

	private int mSampleRate;
	private int mChannel;

	private Looper mInitializationLooper = Looper.myLooper();

	/**
	 * Does nothing while no listener is set. The event code is handled on the listener's handler
	 * thread, where only 2 (marker) and 4 (new position) reach the listener.
	 */
	public void postEventFromNative(int what) {
		EventHandlerDelegate delegate = mEventHandlerDelegate;
		if (delegate != null) {
			Message msg = new Message();
			msg.what = what;
			delegate.getHandler().sendMessage(msg);
		}
	}

	public NAudioTrack(int channel, int sampleRate) {
		mSampleRate = sampleRate;
		mChannel = channel;

		// The engine is set up before the player, and channel and sample rate are kept for
		// getPlaybackHeadPosition.
		createEngine();
		createAudioPlayer(channel, sampleRate);
	}

	public interface PlaybackPositionUpdateListener {
		public void onMarkerReached(NAudioTrack track);

		public void onPeriodicNotification(NAudioTrack track);
	}

	/**
	 * Events are delivered on the main looper.
	 */
	public void setPlaybackPositionUpdateListener(PlaybackPositionUpdateListener listener) {
		setPlaybackPositionUpdateListener(listener, null);
	}

	/**
	 * Sets the listener the NAudioTrack notifies when a previously set marker
	 * is reached or for each periodic playback head position update.
	 * 
	 * @param listener
	 *            the listener to notify, or null to remove it.
	 * @param handler
	 *            the Handler that will receive the event notification messages.
	 */
	public void setPlaybackPositionUpdateListener(PlaybackPositionUpdateListener listener, Handler handler) {
		// A null listener drops the delegate, so later native events are ignored. A non-null
		// listener replaces any earlier one.
		if (listener != null) {
			mEventHandlerDelegate = new EventHandlerDelegate(this, listener, handler);
		} else {
			mEventHandlerDelegate = null;
		}
	}

	public int getPlaybackHeadPosition() {
		// The long cast keeps the product from overflowing int: 60000 ms * 44100 * 2 * 2 channels
		// is 10584000000, and dividing by 1000 gives 10584000.
		return (int) ((long) getPlaybackHeadMs() * mSampleRate * 2 * mChannel / 1000);
	}

	/*
	 * Helper class to handle the forwarding of native events to the appropriate
	 * listener (potentially) handled in a different thread
	 */
	private class EventHandlerDelegate {
		private final Handler mHandler;

		EventHandlerDelegate(final NAudioTrack track, final PlaybackPositionUpdateListener listener, Handler handler) {
			// find the looper for our new event handler
			Looper looper;
			// Events run on the thread of the given handler's looper, or on the main thread when
			// no handler is given.
			if (handler != null) {
				looper = handler.getLooper();
			} else {
				// no given handler, use the main looper
				looper = Looper.getMainLooper();
			}

			// construct the event handler with this looper
			if (looper != null) {
				// implement the event handler delegate
				mHandler = new Handler(looper) {
					@Override
					public void handleMessage(Message msg) {
						if (track == null) {
							return;
						}
						switch (msg.what) {
						case NATIVE_EVENT_MARKER:
							if (listener != null) {
								listener.onMarkerReached(track);
							}
							break;
						case NATIVE_EVENT_NEW_POS:
							if (listener != null) {
								listener.onPeriodicNotification(track);
							}
							break;
						default:
							break;
						}
					}
				};
			} else {
				mHandler = null;
			}
		}

		Handler getHandler() {
			return mHandler;
		}
	}
}
