/*
 * Plays live 16-bit PCM through an AudioTrack, applying voice volume, reverb and a limiter on a
 * worker thread. Callers init the track, start playback, then push chunks, which AudioTaskPool
 * queues until PlayThread takes them. EventBus events on the main thread set volatile flags and
 * values that the worker reads before each chunk. stop ends the worker loop, and the thread's
 * completion listener then runs onStop, which unregisters, drops queued chunks and releases the
 * track.
 */
package com.obtalin.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obtalin.Configure;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnCompletionListener;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class EchoPlayer {
	/**
	 * mVoiceVolume is the value the worker passes to adjustVolume; the other two values are only
	 * stored.
	 */
	public void updateSoundEffectAttribs(float mVoiceVolume, float mMusicVolume,
			float mToneValue, int reverType) {
		this.mVoiceVolume = mVoiceVolume;
		this.mMusicVolume = mMusicVolume;
		this.mToneValue = mToneValue;
	}

	private AudioTrack mAudioTrack;
	private int mAudioMinBufSize;
	private int mSampleRate;
	private int mReverType;
	private volatile boolean mIsReverChanged;
	private volatile boolean mIsVolumeChanged;

	float mVoiceVolume = 1.0f;
	float mMusicVolume = 1.0f;
	float mToneValue = 1.0f;
	boolean bReverOptionsUpdated = false;

	public void updateReverOptions() {
		bReverOptionsUpdated = true;
	}

	public void checkReverOptions(Reverber reverber) {
	}

	public static final String TAG = "EchoPlayer";

	public void init(int samplerate) {
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		init(samplerate, channelConfig, audioFormat);
	}

	/**
	 * getMinBufferSize returns a negative error code for unsupported parameters, in which case
	 * 10240 bytes is used instead. The track runs in streaming mode and is fed by write.
	 */
	public void init(int samplerate, int channelConfig, int audioFormat) {
		mSampleRate = samplerate;
		mAudioMinBufSize = AudioTrack.getMinBufferSize(samplerate,
				channelConfig, audioFormat);

		if (mAudioMinBufSize < 0) {
			mAudioMinBufSize = 10240;
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
				channelConfig, audioFormat, mAudioMinBufSize,
				AudioTrack.MODE_STREAM);
	}

	/**
	 * Delivered on the main thread: ON_REVER_CHANGED carries an Integer reverb type,
	 * ON_REVER_OPTION marks options edited, ON_MUSIC_VOLUME carries a Float taken as the voice
	 * volume. Any other payload type makes the cast throw.
	 */
	public void onEventMainThread(EventData event) {
		switch (event.type) {
		case ShowEvent.ON_REVER_CHANGED:
			LogUtils.d(TAG, "ShowEvent.ON_REVER_CHANGED");
			mIsReverChanged = true;
			mReverType = (Integer) event.data;
			break;
		case ShowEvent.ON_REVER_OPTION:// 效果编辑
			updateReverOptions();
			break;
		case ShowEvent.ON_MUSIC_VOLUME:
			mIsVolumeChanged = true;
			mVoiceVolume = (Float) event.data;
			break;
		default:
			break;
		}
	}

	private boolean bPlaying = false;
	private AudioTaskPool mAudioTaskPool = new AudioTaskPool();

	public void push(byte[] data, int size) {
		mAudioTaskPool.push(data, size);
	}

	private BaseThread mThread;

	/**
	 * Registration comes after the thread starts; onStop unregisters.
	 */
	public void start() {
		// play is called only on an initialized track that is not already playing. Without init
		// the track stays null and the worker never takes chunks from the queue.
		if (null != mAudioTrack && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
				&& mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			mAudioTrack.play();
		}
		mThread = new PlayThread();
		mThread.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
			@Override
			public void onCompletion(Long data) {
				onStop();
			}
		});
		mThread.start();

		EventBus.getDefault().register(this);
	}

	class PlayThread extends BaseThread {

		@Override
		public void run2() {
			// Reverb type and voice volume start from the saved configuration, replacing any
			// values set earlier by events.
			int lastReverType = Configure.ins().getRecordReverType();
			EchoPlayer.this.mReverType = lastReverType;
			Reverber mReverber = new Reverber(mSampleRate, 1);
			mReverber.setPresetOptions2(lastReverType);
			Limiter limiter = new Limiter(mSampleRate, 1);
			EchoPlayer.this.mVoiceVolume = Configure.ins()
					.getRecordVoiceVolume();
			// When the queue is empty or the track is not playing, the loop spins without waiting.
			// A null track reads as state 1, which is PLAYSTATE_STOPPED.
			while (isRunning()) {
				int state = 1;
				if (mAudioTrack != null) {
					state = mAudioTrack.getPlayState();
				}
				if (mAudioTaskPool.size() > 0
						&& state == AudioTrack.PLAYSTATE_PLAYING) {
					// A reverb change signalled from the main thread is applied here, so the
					// Reverber is only used on this worker thread.
					if (EchoPlayer.this.mIsReverChanged) {
						LogUtils.d(TAG, "mIsReverChanged=true");
						lastReverType = EchoPlayer.this.mReverType;
						mReverber.setPresetOptions2(lastReverType);
						EchoPlayer.this.mIsReverChanged = false;
					}

					float volume = EchoPlayer.this.mVoiceVolume;

					AudioTaskPool.AudioTask task = mAudioTaskPool.front();

					byte[] realData = task.getData();
					int realSize = task.getDataSize();

					// With volume 0 and a negative reverb type, the chunk skips all effects and is
					// written unchanged.
					if (volume == 0 && lastReverType < 0) {
						if (mAudioTrack != null
								&& mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
								&& mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_STOPPED) {
							mAudioTrack.write(realData, 0, realSize);//直接传递数据，效果器无效
						}
					} else {
						// The bytes become floats. A nonzero volume goes to adjustVolume as its db
						// argument, and reverb runs for types 0 and up. floats2bytes then passes
						// the samples through the limiter before converting them back to bytes.
						float[] realDataF = AudioToolbox
								.bytes2floats(realData);
						int realSizeF = realDataF.length;
						if (volume != 0) {
							AudioToolbox.adjustVolume(volume, realDataF,
									realDataF, realSizeF);//调音量
						}
						if (lastReverType >= 0) {
							mReverber.process(realDataF, realDataF, realSizeF);//混响效果
						}

						byte[] tmp = AudioToolbox.floats2bytes(realDataF,
								limiter);//转换到short并归一

						if (mAudioTrack != null
								&& mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
								&& mAudioTrack.getPlayState() != mAudioTrack.PLAYSTATE_STOPPED) {
							mAudioTrack.write(tmp, 0, tmp.length);
						}

						// Both converted arrays came from ArrayPool and go back after the write.
						// The task's own array is returned by release below.
						ArrayPool.inst().release(tmp);

						ArrayPool.inst().release(realDataF);
					}
					mAudioTaskPool.release(task);
				}
			}

			// After the loop the worker closes the reverb and stops and releases the track, so
			// onStop may then find the track already null.
			bPlaying = false;

			mReverber.close();
			if (mAudioTrack != null) {
				if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					mAudioTrack.stop();
				}
				if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.release();
				}
				mAudioTrack = null;
			}
		}
	}

	/**
	 * Only asks the thread to finish; the teardown itself happens in the worker and in onStop.
	 */
	public void stop() {
		bPlaying = false;
		if (mThread != null) {
			mThread.over();
		}
	}

	/**
	 * Unregistering pairs with the register in start. clear returns pending chunks and their
	 * arrays to their pools.
	 */
	public void onStop() {
		EventBus.getDefault().unregister(this);

		mAudioTaskPool.clear();

		bPlaying = false;
		mThread = null;
		if (mAudioTrack != null) {
			if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				mAudioTrack.stop();
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	/**
	 * Runs the same teardown as onStop.
	 */
	public void gc() {
		onStop();
	}
}
