/*
 * Plays a decoded backing track through a streaming AudioTrack, with optional pitch shift and
 * volume change, while a second thread copies the raw decoded bytes to a file. init must run
 * first: it builds the decoder, the AudioTrack and the limiter, which start then hands to a
 * PlayThread and, when no music output listener is set, a SaveThread. The play thread reads
 * chunks, can swap in the original vocal track, skips a requested prelude, processes the chunk and
 * writes it to the track. stop ends playback, and the play thread's completion then runs onStop,
 * which releases everything. Without a decoder the play thread only ticks progress once per
 * second.
 */
package com.obtalin.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.os.SystemClock;

import com.obtalin.Configure;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;
import com.obtalin.util.Util;
import com.utils.BaseThread;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MusicPlayer {
	public static final String TAG = "MusicPlayer";
	private boolean bPlaying = false;
	private MusicDecoder codec = null;
	private int mSampleRate;
	private int mAudioMinBufSize;
	/**
	 * Chunk size in bytes for each decoder read. 5120 bytes are 2560 16-bit samples, or 1280
	 * stereo frames.
	 */
	public static int READ_BUFFER_SIZE = 5120;
	private AudioInfo mAudioInfo = null;
	private PlayThread mPlayThread = null;
	private SaveThread mSaveThread = null;
	private AudioTrack mAudioTrack;
	private String mMusicPath = ""; // 伴奏文件
	private String mOriginaPath = "";// 原唱音轨
	private String mSavePath = ""; // 音频保存
	private Limiter limiter = null;
	/**
	 * When true, each chunk from the original vocal track replaces the backing chunk of the same
	 * length before processing.
	 */
	private boolean mIsOriginaSing = false;

	public void setOriginaSingMode(boolean isOriginaSing) {
		this.mIsOriginaSing = isOriginaSing;
	}

	public void setPlayProgressListener(
			OnProgressListener<Integer, Integer> listener) {
		this.onPlayProgressListener = listener;
	}

	public void setPlayCompletionListener(OnCompletionListener<Integer> listener) {
		this.onPlayCompletionListener = listener;
	}

	public void setOnPlaybackPositionUpdateListener(
			AudioTrack.OnPlaybackPositionUpdateListener listener) {
		this.mListener = listener;
	}

	private AudioTrack.OnPlaybackPositionUpdateListener mListener;

	/**
	 * Builds state only when a path is given and no decoder exists yet. A failed decode sets codec
	 * back to null, so the play thread later falls into the per-second progress mode.
	 */
	public void init(String musicPath, String originaPath, String savePath) {	
		mMusicPath = musicPath;
		mOriginaPath = originaPath;
		mSavePath = savePath;
		boolean bResult = false;
		if (musicPath != null && musicPath.length() > 0 && codec == null) {
			codec = new MusicDecoder();
			bResult = codec.decode(musicPath, originaPath);
			if (bResult && codec.mAudioInfo != null) {
				AudioInfo info = codec.mAudioInfo;
				mSampleRate = info.sampleRate;
				int channels = AudioFormat.CHANNEL_OUT_STEREO;
				mAudioMinBufSize = AudioTrack.getMinBufferSize(mSampleRate,
						channels, AudioFormat.ENCODING_PCM_16BIT);
				// 取不到最小缓冲区大小时使用默认值
				if (mAudioMinBufSize < 0) {
					mAudioMinBufSize = 10240;
				}
				// The AudioTrack buffer is four times the reported minimum, or 40960 bytes when
				// the default of 10240 is used.
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						mSampleRate, channels, AudioFormat.ENCODING_PCM_16BIT,
						mAudioMinBufSize * 4, AudioTrack.MODE_STREAM);
				if (mAudioTrack != null) {
					// A 441-frame period gives a progress callback every 10 ms at 44100 Hz. The
					// marker at frame 1 fires once the first frame has played.
					mAudioTrack.setPositionNotificationPeriod(441);
				    mAudioTrack.setNotificationMarkerPosition(1);
					mAudioTrack
							.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
								@Override
								public void onPeriodicNotification(AudioTrack track) {
									if (onPlayProgressListener != null
											&& mAudioTrack != null
											&& mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
										// 当前位置 毫秒时间
										int playTime = (int) ((float) mAudioTrack
												.getPlaybackHeadPosition()
												/ mSampleRate * 1000);
										// Adds mSkipMs because the head position counts only
										// frames played after the skip. For example, a head of
										// 88200 at 44100 Hz is 2000 ms. Duration is divided by
										// 1000 to turn it into milliseconds.
										onPlayProgressListener.onProgress(mSkipMs+playTime,
												(int)(codec.mAudioInfo.duration/1000));
									}
								}

								@Override
								public void onMarkerReached(AudioTrack track) {
									// Records only the first marker. mFirstPosUpdateMillis stays
									// above zero until onStop resets it to -1, and the play thread
									// checks it before feeding the music output listener.
									if(mFirstPosUpdateMillis == -1L){
										mFirstPosUpdateMillis = System.currentTimeMillis();
										if(mListener!=null){
											mListener.onMarkerReached(track);
										}
									}
								}
							});
				}
				limiter = new Limiter(mSampleRate, info.channels);
			} else {
				codec = null;
			}
		} else {
			// Reached with an empty path or when a codec already exists. ON_MUSIC_READY below then
			// reports 0.
			reset();
		}
		EventBus.getDefault().post(
				new EventData(
						ShowEvent.ON_MUSIC_READY,
						bResult ? 1 : 0));
	}

	// 是否可用
	public boolean isValid() {
		// Copies the field once, so the null check and isOutputEnd use the same decoder even if
		// onStop clears the field meanwhile.
		final MusicDecoder codec = this.codec;
		return (codec != null && !codec.isOutputEnd());
	}

	// 音乐音频信息
	public AudioInfo getAudioInfo() {
		if (codec != null) {
			return codec.mAudioInfo;
		}
		// 默认值
		if (mAudioInfo == null) {
			mAudioInfo = new AudioInfo();
			mAudioInfo.sampleRate = 44100;
			mAudioInfo.duration = 0;
			mAudioInfo.channelIn = 16;
			mAudioInfo.channelOut = AudioFormat.CHANNEL_OUT_STEREO;
			mAudioInfo.channels = 2;
		}
		// Cantata模式
		if (Util.isEmptyStr(mMusicPath)) {
			// Duration is in microseconds. 300,000,000 is five minutes, which matches the cap in
			// runCantataMode.
			mAudioInfo.duration = 5 * 60 * 1000000L;
		}
		return mAudioInfo;
	}

	// 音乐输出回调
	private OnMusicOutputListener mOnMusicOutputListener;

	public void setOnMusicOutputListener(OnMusicOutputListener listener) {
		this.mOnMusicOutputListener = listener;
	}

	public interface OnMusicOutputListener {
		void onMusicOutput(byte[] data, int len);
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	/** 当前播放头部位置 */
	public int getPlaybackHeadPosition() {
		int position = 0;
		if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
				&& (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
						|| mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
			// mSkipBytes holds frames, like the head position, so the sum is the frame position in
			// the whole song.
			position = mAudioTrack.getPlaybackHeadPosition() + mSkipBytes;
		}
		return position;
	}

	private int mSkipMs = 0;
	private int mSkipBytes=0;
	/**
	 * Has no effect before start, because the request is stored on the play thread.
	 */
	public void skipMusicPrelude(int second){
		if(mPlayThread!=null){
			mPlayThread.skipMusicPrelude(second);
		}
	}
	
	// 音乐播放线程
	class PlayThread extends BaseThread {
		public static final int MSG_PLAY_PROGRESS = 1000;
		/**
		 * Total bytes to discard from the start of the song. It is set from another thread and
		 * cleared by the play loop once the skip is done.
		 */
		private long mSkipByteCount;
		private int mSkipSecond = 0;
		
		public void playProgress(int pos, int total) {
			if (mHandler != null) {
				Message msg = Message.obtain(mHandler, MSG_PLAY_PROGRESS);
				msg.arg1 = pos;
				msg.arg2 = total;
				msg.sendToTarget();

			}
		}

		@Override
		protected void onHandleMessage(Message msg) {
			if (msg.what == MSG_PLAY_PROGRESS) {
				onPlayProgressListener.onProgress(msg.arg1, msg.arg2);
			} else {
				super.onHandleMessage(msg);
			}
		}

		/**
		 * Reads until the thread is stopped, the decoder reports output end, or a read returns
		 * nothing while decoding has finished.
		 */
		@Override
		public void run2() {
			final MusicDecoder codec = MusicPlayer.this.codec;
			if (codec == null) {
				// 没有音乐
				runCantataMode();
			} else {
				int tone = Configure.ins().getRecordMusicTone();
				mCurrentTone = tone;
				mCurrentVolume = Configure.ins().getRecordMusicVolume();
				PitchShifter pitchShifter = new PitchShifter(mSampleRate,2, tone);
				int readSize, readAllBytesCount = 0;

				ArrayPool pool = ArrayPool.inst();
				byte[] readData = pool.create(READ_BUFFER_SIZE);
				byte[] readDataO = pool.create(READ_BUFFER_SIZE);
				if(readDataO == null){
					readDataO = new byte[READ_BUFFER_SIZE]; 
				}
				// One float per 16-bit sample, so 2560 floats for a 5120-byte chunk.
				float[] floatData = pool.create3(READ_BUFFER_SIZE / 2);
				mSkipMs = 0;
				while (isRunning() && isValid()) {
					boolean isNeadSkip=false;
					Arrays.fill(readData, (byte) 0);
					int needReadSize = READ_BUFFER_SIZE;
					if(mSkipByteCount>0L){
						// Counts against all bytes read so far. If playback is already past the
						// target, the request is dropped.
						long needSkipBytes = mSkipByteCount-readAllBytesCount;
						if (needSkipBytes > 0) {
							isNeadSkip = true;
							if(mSkipMs==0){
								// 根据跳过的字节大小来计算跳过毫秒
								mSkipMs = (int)(1000L*needSkipBytes/(mSampleRate*2*codec.mAudioInfo.channels));
								// Worked example: skipping 10 s of 44100 Hz stereo is 1,764,000
								// bytes, giving 10000 ms and 441000 frames. After 344 full reads,
								// 1,761,280 bytes are consumed, so the final read asks for 2720
								// bytes.
								mSkipBytes = (int)((long)mSkipMs*mSampleRate/1000L);
								LogUtils.d(TAG, "mSkipBytes: " + mSkipBytes);
							}	
							// The last skipped read is shortened to exactly the remaining bytes,
							// so playback resumes on the requested position. It also clears the
							// skip request and posts B_SKIP_MUSIC_OVER.
							if (needSkipBytes <= READ_BUFFER_SIZE) {
								needReadSize = (int) needSkipBytes;
								mSkipByteCount = 0L;
								SystemClock.sleep(50);
								EventBus.getDefault().post(new EventData(ShowEvent.B_SKIP_MUSIC_OVER));
							}
							
						} else if (needSkipBytes < 0) {
							mSkipByteCount = 0L;
						}
					}
					// Reads at most needReadSize bytes into readData. A result of zero or less is
					// handled in the else branch below.
					readSize = codec.read(readData, needReadSize);
					if (readSize > 0) {
						// Pushes the unprocessed chunk to the save thread, and skipped chunks too,
						// since this runs before the skip check.
						if (mOnMusicOutputListener == null) {// 录制前为空 不保存
							if (mSaveThread != null) {// 录制后 停止线程 就不录
								mSaveThread.mAudioTaskPool
										.push(readData, readSize);
							}
						}

						// 原唱模式下用原唱数据替换伴奏
						if (codec != null) {
							// Reads the vocal track every time, even outside vocal mode, so both
							// tracks stay in step if the mode is switched mid-song.
							int readSize2 = codec.read2(readDataO, readDataO.length);
							if(mIsOriginaSing){
								if(readSize2==readSize){
									System.arraycopy(readDataO, 0, readData, 0, readSize);
								}
							}
							readAllBytesCount += readSize;
							// Skipped chunks advance the byte count but are never processed or
							// written.
							if (isNeadSkip) {
								continue;
							}
							
							float targetVolume = mCurrentVolume;
							if (mCurrentTone != tone) {
								tone = mCurrentTone;
								pitchShifter.setPitchSemiTones(tone);
							}
							int count = readSize / 2;

							Arrays.fill(floatData, 0f);
							AudioToolbox.bytes2floats(readData, floatData);

							if (tone != 0) {
								pitchShifter.offer(floatData, count);
								// If the shifter cannot yet return a full chunk, nothing is
								// written this pass. Otherwise exactly count samples are taken
								// back.
								int available = pitchShifter.available() * 2;
								if (available < count) {
									continue;
								}
								if (available >= count) {
									available = count;
								}

								pitchShifter.receive(floatData, available);
								if (count != available) {
									count = available;
								}
							}

							if (count > 0 && targetVolume != 0) {
								AudioToolbox.adjustVolume(targetVolume, floatData, floatData,
										count);
							}

							Arrays.fill(readData, (byte) 0);
							AudioToolbox.floats2bytes(floatData, readData, limiter);

							// The listener gets the processed bytes only after the first marker,
							// so output begins once the track has started playing.
							if (mOnMusicOutputListener != null
									&& mFirstPosUpdateMillis > 0) {
								mOnMusicOutputListener.onMusicOutput(readData,
										readData.length);
							}
							// Writes the whole buffer, not just readSize bytes. A blocking stream
							// write paces this loop to playback speed.
							writeToAudioTrack(mAudioTrack, readData, readData.length);
						}
					} else {
						// An empty read while the decoder is still working is a wait, not the end
						// of the song.
						if (codec != null && codec.isDecoding()) {
							SystemClock.sleep(10);
							continue;
						} else {
							break;
						}
					}
				}
				pitchShifter.close();
				pool.release(readData);
				pool.release(floatData);
				SystemClock.sleep(500);
			}
		}

		/** 按秒插入 */
		protected void runCantataMode() {
			// Reports elapsed time in 1000 ms steps for at most 300 steps, which is five minutes.
			int time = 1000;
			int totalMs = 0;
			while (isRunning()) {
				SystemClock.sleep(1000L);
				if (onPlayProgressListener != null) {
					AudioInfo audioInfo = getAudioInfo();
					totalMs = (int) (audioInfo != null ? audioInfo.duration
							/ 1000L : 300000L);
					playProgress(time, totalMs);
				}
				time += 1000;
				if (time > 300000) {
					break; // 5分钟
				}
			}
		}
		
		public void skipMusicPrelude(int second){
			if(codec!=null){
				mSkipSecond = second;
				// Worked example: 10 s at 44100 Hz with 2 channels gives 10 × 44100 × 2 × 2 =
				// 1,764,000 bytes.
				mSkipByteCount = mSkipSecond*mSampleRate*2*codec.mAudioInfo.channels;
			}
		}
	}
	
	// 保存线程
	class SaveThread extends BaseThread {
		/**
		 * Queue filled by the play thread and emptied by this thread.
		 */
		public AudioTaskPool mAudioTaskPool = new AudioTaskPool();

		public void writeToStream(BufferedOutputStream fos_, byte[] data,
				int size) {
			if (fos_ != null && data != null && size > 0) {
				try {
					fos_.write(data, 0, size);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void closeStream(BufferedOutputStream fos_) {
			if (fos_ != null) {
				try {
					fos_.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos_.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run2() {
			BufferedOutputStream fos = createFileOutputStream();
			// Keeps running after over() until the queue is empty, so chunks already queued still
			// reach the file.
			while (isRunning() || mAudioTaskPool.size() > 0) {
				int size = mAudioTaskPool.size();
				if (size > 0) {
					AudioTaskPool.AudioTask task = mAudioTaskPool.front();
					byte[] readData = task.getData();
					int readSize = task.getDataSize();
					if (readData != null && readSize > 0) {
						writeToStream(fos, readData, readSize);
					}
					mAudioTaskPool.release(task);
				} else {
					SystemClock.sleep(10);
				}
			}
			closeStream(fos);
		}
	}

	private OnCompletionListener<Integer> onPlayCompletionListener = null;
	private OnProgressListener<Integer, Integer> onPlayProgressListener = null;

	public boolean isPlaying() {
		return bPlaying;
	}

	/**
	 * Does nothing while already playing. The completion listener makes onStop run once the play
	 * thread finishes.
	 */
	public void start() {
		if (!bPlaying) {
			mPlayThread = new PlayThread();
			mPlayThread
					.setOnThreadCompletionListener(new OnCompletionListener<Long>() {
						@Override
						public void onCompletion(Long data) {
							LogUtils.d(TAG, "onCompletion");
							onStop();
						}
					});

			if (mOnMusicOutputListener == null) {// 录制前才启动
				mSaveThread = new SaveThread();
			}
			bPlaying = true;
			// The track starts before the play thread, so the first writes go to a playing track
			// rather than being dropped by writeToAudioTrack's checks.
			if (mAudioTrack != null
					&& mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
					&& mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				mAudioTrack.play();
			}
			if (mOnMusicOutputListener == null) {// 录制前才启动
				mSaveThread.start();
			}
			mPlayThread.start();
			// Receives volume (ON_MUSIC_VOLUME) and tone (ON_MUSIC_TONE) changes. The play thread
			// picks them up on its next chunk. onStop unregisters.
			EventBus.getDefault().register(this);
		}
	}

	private float mCurrentVolume;
	private int mCurrentTone;

	/**
	 * Called on the main thread by EventBus. The new values reach the play loop on its next chunk.
	 */
	public void onEventMainThread(EventData event) {
		switch (event.type) {
		case ShowEvent.ON_MUSIC_VOLUME:
			mCurrentVolume = (Float) event.data;
			break;
		case ShowEvent.ON_MUSIC_TONE:
			mCurrentTone = (Integer) event.data;
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the track, the decoder and both threads, but releases nothing. Release happens in
	 * onStop.
	 */
	public void stop() {
		if (bPlaying) {
			bPlaying = false;
			if (mAudioTrack != null
					&& mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				mAudioTrack.stop();
			}
			if (codec != null) {
				codec.stop();
			}
			if (mPlayThread != null) {
				mPlayThread.over();
			}
			if (mSaveThread != null) {
				mSaveThread.over();
			}
		}
	}

	/**
	 * Resets both timestamps to -1 so the next run waits for its own first marker. It also
	 * unregisters from EventBus, which start registered.
	 */
	public void onStop() {
		bPlaying = false;
		mFirstWriteMillis = -1L;
		mFirstPosUpdateMillis = -1L;
		if (codec != null) {
			codec.release();
			codec = null;
		}
		if (mPlayThread != null) {
			mPlayThread.over();
			mPlayThread = null;
		}
		if (mSaveThread != null) {
			mSaveThread.over();
			mSaveThread = null;
		}
		if (mAudioTrack != null) {
			if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
					try {
						mAudioTrack.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (mAudioTrack != null) {
				if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.release();
				}
				mAudioTrack = null;
			}
		}
		if (onPlayCompletionListener != null) {
			onPlayCompletionListener.onCompletion(0);
		}
		EventBus.getDefault().unregister(this);
		LogUtils.d(TAG, "onStop   onStop");
	}

	/**
	 * After onStop, codec is already null, so only the completion listener is newly cleared.
	 */
	public void gc() {
		LogUtils.d(TAG, "onStop   gc");
		onStop();
		onPlayCompletionListener = null;
		if (codec != null) {
			codec.release();
			codec = null;
		}
	}

	public void reset() {
		if (codec != null) {
			codec.reset();
		}
	}

	/**
	 * Returns null when no save path is set, and writeToStream then ignores every chunk. Any
	 * existing file at the path is deleted first.
	 */
	public BufferedOutputStream createFileOutputStream() {
		BufferedOutputStream fos = null;
		// 不需要保存
		if (mSavePath == null || mSavePath.length() == 0) {
			return fos;
		}
		File file = new File(mSavePath);
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (file != null) {
			try {
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				fos = new BufferedOutputStream(fileOutputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fos;
	}

	/**
	 * Set to a wall-clock time on the first track write and the first marker. They are volatile
	 * because the play thread and the AudioTrack callback both touch them.
	 */
	public volatile long mFirstWriteMillis = -1L;
	public volatile long mFirstPosUpdateMillis = -1L;
	
	/**
	 * Skips the write while the track is uninitialized or stopped, so data read after stop is
	 * dropped.
	 */
	public void writeToAudioTrack(AudioTrack track, byte[] data, int size) {
		if (track != null && data != null && size > 0
				&& track != null
				&& track.getState() == AudioTrack.STATE_INITIALIZED && 
				track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			
			if(mFirstWriteMillis == -1L){
				mFirstWriteMillis = System.currentTimeMillis();
			}
			
			track.write(data, 0, size);
		}
	}
}
