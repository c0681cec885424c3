/*
 * Records video frames and audio samples into an MP4 file through a native muxer, with all
 * encoding done on a dedicated handler thread. Callers add tracks first, then feed data from any
 * thread; each frame or sample is copied into a pooled buffer and posted as a message. On the
 * handler thread, frames are converted from ABGR to I420, optionally composed onto a bitmap first,
 * then H.264 encoded and written with millisecond timestamps, while audio is AAC encoded and
 * written. The pause state makes both supply methods drop input and removes paused time from video
 * timestamps. close posts an end message that flushes both encoders, closes the file, notifies the
 * listener and stops the thread.
 */
package com.obtalin.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obtalin.manager.ArrayPool;
import com.obtalin.mopi.Filters;
import com.obtalin.util.CachePool;
import com.obtalin.util.YuvConverter;
import com.utils.LogUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Mp4Builder {
	private static final String TAG = Mp4Builder.class.getSimpleName();

	private AacEncoder mAudioEncoder;
	private YuvConverter mYuvConverter;

	private Mp4Muxer mMp4Muxer;
	private String mMp4FileName;
	private int mVideoWidth;
	private int mVideoHeight;
	private H264Encoder mVideoEncoder;
	private byte[] mSps;
	private byte[] mPPS;

	/**
	 * Stays -1 until addVideoTrack runs, and supplyVideoFrame throws while it is -1; mAudioIndex
	 * works the same way for audio.
	 */
	private int mVideoIndex = -1;
	private int mAudioIndex = -1;

	/**
	 * nanoTime of the first accepted video frame; 0 means no frame has been accepted yet.
	 */
	private long mStartTimeStamp;
	/**
	 * Non-zero while paused, which makes both supply methods drop their input.
	 */
	private long mPauseBeginTimeStamp = 0;
	/**
	 * Paused nanoseconds, subtracted from every video timestamp after the first frame.
	 */
	private long mTotalPauseTime = 0;

	private CachePool<byte[]> mVideoFrameCache;
	/**
	 * Frames posted but not yet handled, guarded by mVideoLock: the caller's thread increments it
	 * and the handler thread decrements it.
	 */
	private int mTotalVideoQueueSize = 0;
	private Object mVideoLock = new Object();
	/**
	 * The check is "greater than", so up to six frames can be pending; a frame arriving while six
	 * are queued is dropped.
	 */
	private static final int VIDEO_FRAME_LIMIT = 5;

	private EncoderHandler mEncoderHandler;
	private HandlerThread mHandlerThread;

	private OnFinishListener mOnFinishListener;

	private Filters mFilters;

	public Mp4Builder(String fileName) {
		// init deletes any existing file at this path and starts the encoder thread, so messages
		// can be posted as soon as the constructor returns.
		init(fileName);
		mMp4FileName = fileName;
		mStartTimeStamp = 0;
		mTotalVideoQueueSize = 0;
	}

	private void init(String fileName) {
		LogUtils.e(TAG, "init");
		new File(fileName).delete();
		mYuvConverter = new YuvConverter();
		mMp4Muxer = new Mp4Muxer(fileName,true);

		mHandlerThread = new HandlerThread("Mp4Builder");
		mHandlerThread.start();
		mEncoderHandler = new EncoderHandler(mHandlerThread.getLooper());
	}

	/**
	 * Only the first call creates the encoder; the SPS and PPS it reports are copied into arrays
	 * that addVideoTrack hands to the muxer track.
	 */
	private void initVideoEncoder(int width, int height) {
		if( mVideoEncoder == null ) {
			LogUtils.e(TAG, "initVideoEncoder");
			mVideoEncoder = new H264Encoder(width, height);
			LogUtils.e(TAG, "initVideoEncoder setPictureQuanlity");
			int spsSize = mVideoEncoder.getSequenceParameterSetSize();
			int ppsSize = mVideoEncoder.getPictureParameterSetSize();
			mSps = new byte[spsSize];
			mPPS = new byte[ppsSize];
			mVideoEncoder.getSequenceParameterSet(mSps);
			mVideoEncoder.getPictureParameterSet(mPPS);
		}
	}

	private void initAudioEncoder(int sampleRate, int bitRate, int channelCount) {
		if( mAudioEncoder == null ) {
			mAudioEncoder = new AacEncoder(sampleRate, bitRate, channelCount);
		}
	}

	/**
	 * Must run before supplyVideoFrame. The frame pool's buffers hold one 4-byte-per-pixel frame,
	 * e.g. 640x480 gives 1,228,800 bytes, so every supplied frame must fit in that.
	 */
	public void addVideoTrack(int fps, int width, int height) {
		initVideoEncoder(width, height);
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoIndex = mMp4Muxer.addVideoTrack(fps, width, height);
		mMp4Muxer.addVideoH264SequenceParameterSet(mVideoIndex, mSps);
		mMp4Muxer.addVideoH264PictureParameterSet(mVideoIndex, mPPS);

		mVideoFrameCache = new CachePool<byte[]>() {
			@Override
			protected byte[] newAlloc() {
				return new byte[mVideoWidth * mVideoHeight * 4];//ARGB
			}
		};
	}

	public void addAudioTrack(int sampleRate, int bitRate, int channelCount) {
		initAudioEncoder(sampleRate, bitRate, channelCount);
		mAudioIndex = mMp4Muxer.addAudioTrack(sampleRate, channelCount);
	}

	public void pause() {
		// A second pause() overwrites the start, so only the time since the latest pause is
		// counted on resume.
		mPauseBeginTimeStamp = System.nanoTime();
	}

	public void resume() {
		// Does nothing unless paused; e.g. 500 ms of pause adds 500,000,000 ns to the total.
		if (mPauseBeginTimeStamp > 0) {
			mTotalPauseTime += (System.nanoTime() - mPauseBeginTimeStamp);
			mPauseBeginTimeStamp = 0;
		}
	}

	public void supplyVideoFrame(byte[] videoData,Bitmap bmp) {
		if (mPauseBeginTimeStamp <= 0 ) {
			if (mVideoIndex == -1) {
				throw new RuntimeException("addVideoTrack must be called before supplyVideoFrame");
			}

			synchronized (mVideoLock) {
				// Drops the frame instead of queueing when the handler thread falls behind.
				if( mTotalVideoQueueSize > VIDEO_FRAME_LIMIT ) {
					return;
				}
				mTotalVideoQueueSize++;
			}

			MediaData<byte[]> data = new MediaData<byte[]>();
			// The first frame starts the clock and clears the pause total, so pauses taken before
			// any frame do not shift timestamps.
			if (mStartTimeStamp == 0) {
				mStartTimeStamp = System.nanoTime();
				mTotalPauseTime = 0;
				data.timeStamp = 0;
			} else {
				// Milliseconds since the first frame minus paused time, e.g. 1.5 s elapsed with
				// 0.5 s paused gives 1000.
				data.timeStamp = (int) ((System.nanoTime() - mStartTimeStamp - mTotalPauseTime) / 1000000);
			}

			// The handler thread returns this buffer to the pool after encoding.
			data.data = mVideoFrameCache.alloc();
			System.arraycopy(videoData, 0, data.data, 0, videoData.length);
			data.length = videoData.length;
			data.chorusBitmap = bmp;

			mEncoderHandler.obtainMessage(EncoderHandler.DATA_VIDEO, data).sendToTarget();
		}
	}

	public void suppleyAudioSample(byte[] audioData, int dataLen) {
		if (mPauseBeginTimeStamp <= 0) {
			LogUtils.e(TAG, "suppleyAudioSample");
			if (mAudioIndex == -1) {
				throw new RuntimeException("addAudioTrack must be called before suppleyAudioSample");
			}

			MediaData<byte[]> data = new MediaData<byte[]>();
			// The handler thread releases this pooled array after encoding it.
			data.data = ArrayPool.inst().create(dataLen);
			System.arraycopy(audioData, 0, data.data, 0, dataLen);
			data.length = dataLen;
			mEncoderHandler.obtainMessage(EncoderHandler.DATA_AUDIO, data).sendToTarget();
		}
	}

	public void close(OnFinishListener listener) {
		LogUtils.e(TAG,"close");
		mOnFinishListener = listener;
		// The end message is queued behind any data already posted, so that data is encoded before
		// the file is closed.
		mEncoderHandler.obtainMessage(EncoderHandler.DATA_END, null).sendToTarget();

	}

	/**
	 * Message payload: length is the count of valid bytes in data and timeStamp is in milliseconds
	 * from the first video frame.
	 */
	private static class MediaData<TYPE> {
		public TYPE data;
		public Bitmap chorusBitmap;
		public int length;
		public int timeStamp;
	}

	public interface OnFinishListener {
		void onFinish(Mp4Builder builder, String file);
	}


	/**
	 * Runs every message on the builder's own thread, so its buffers and the encoders are only
	 * touched there.
	 */
	private class EncoderHandler extends Handler {
		public static final int DATA_VIDEO = 0;
		public static final int DATA_AUDIO = 1;
		public static final int DATA_END = 2;

		private byte[] mH264Data;
		private byte[] mYuvData;
		private byte[] mAacData;
		private int mLastTimeStamp = 0;
		private int ret = 0;
		ByteBuffer byteBuffer = null;

		public EncoderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case DATA_VIDEO:
				synchronized (mVideoLock) {
					mTotalVideoQueueSize--;
				}

				MediaData<byte[]> data = (MediaData<byte[]>) message.obj;
				// The H.264 output buffer is sized from the first frame's byte length; the I420
				// buffer takes 1.5 bytes per pixel, e.g. 640x480 gives 460,800.
				if( mH264Data == null ) {
					mH264Data = new byte[data.length];
					mYuvData = new byte[mVideoWidth * mVideoHeight * 3 / 2];
				}

				Bitmap bmp = data.chorusBitmap;

				if(bmp != null && !bmp.isRecycled()) {
					LogUtils.d(TAG, "mVideoWidth=" + mVideoWidth +
							", mVideoHeight=" + mVideoHeight+", bmp.w"+bmp.getWidth()+", bmp.h="+bmp.getHeight());
					// compose the frame data onto the bitmap pixels
					if(byteBuffer ==null){
						byteBuffer= ByteBuffer.allocate(mVideoWidth * mVideoHeight * 4);
                    }
					((Buffer) byteBuffer).position(0);
					bmp.copyPixelsToBuffer(byteBuffer);

					// The backing array of the heap buffer, filtered in place and then converted.
					byte[] buffer=byteBuffer.array();

					int index = 0;

					if(mFilters == null) {
						// filter type 8: collage
						mFilters = new Filters(mVideoWidth, mVideoHeight, new int[] { 8 });
						// Placement is set once, with the first bitmap frame; for width 640 the
						// values are -160, 320, 160 and 480.
						mFilters.setCollagePlacement(index, -mVideoWidth / 4, mVideoWidth / 2, mVideoWidth / 4, mVideoWidth / 4 * 3);
					}

					// The incoming frame is set as the cover on every frame, so the bitmap pixels
					// are composed with the current frame.
					mFilters.setCollageCover(index, mVideoWidth, mVideoHeight, data.data);
					mFilters.process(buffer, buffer);

					ret = mYuvConverter.convertAbgrToI420(buffer, mYuvData, mVideoWidth, mVideoHeight);
					LogUtils.d(TAG, "argb.length =>" + buffer.length + ", " +
							buffer[0] + ", " + buffer[1] + ", " + buffer[2] + ", " + buffer[3]);

				} else {
					ret = mYuvConverter.convertAbgrToI420(data.data, mYuvData, mVideoWidth, mVideoHeight);
				}

				// Only a frame that converted successfully is encoded and written, but its pool
				// buffer is freed either way.
				if( ret == 0 ) {
					H264Encoder.EncodeResult result = mVideoEncoder.encodeInterleaved(mYuvData, mH264Data);
					mMp4Muxer.writeTrackSampleWithTimestamp(mVideoIndex, mH264Data, result.length, result.syncSample,
							data.timeStamp);
					// Kept so the flush at DATA_END can be stamped after the last written frame.
					mLastTimeStamp = data.timeStamp;
				}
				mVideoFrameCache.free(data.data);
				data.data = null;

				if (bmp != null && !bmp.isRecycled()) {
					// 合唱模式下，混入底板总用bmp对象，不用考虑其生命周期
				}
				data.chorusBitmap = null;
				break;
			case DATA_AUDIO:
				LogUtils.e(TAG, "handleMessage:DATA_AUDIO");
				MediaData<byte[]> audioData = (MediaData<byte[]>) message.obj;
				if( mAacData == null ) {
					// 原始数据 * 2 防止编码出来的数据比分配的空间大
					mAacData = ArrayPool.inst().create(audioData.length * 2);
				}

				// The output buffer is sized once from the first audio buffer; the byte length
				// divided by four is what is passed as the sample count.
				int aacLen = mAudioEncoder.encodeInterleaved(audioData.data, audioData.length / 4, mAacData);
				mMp4Muxer.writeTrackSample(mAudioIndex, mAacData, aacLen, false);
				ArrayPool.inst().release(audioData.data);
				audioData.data = null;
				break;
			case DATA_END:
				// The flushed frame is stamped 40 ms after the last written one, e.g. 1960 becomes
				// 2000.
				mLastTimeStamp += 40;
				LogUtils.e("Mp4Builder", "handleMessage:DATA_END timestamp:%d", mLastTimeStamp);
				if( mVideoEncoder != null ) {
					// mH264Data is only non-null once a video frame has been handled, so an
					// encoder that never received a frame is closed without a flush.
					if( mH264Data != null ) {
						H264Encoder.EncodeResult result = mVideoEncoder.flush(mH264Data);
						if( result.length > 0 ) {
							mMp4Muxer.writeTrackSampleWithTimestamp(mVideoIndex, mH264Data, result.length, result.syncSample, mLastTimeStamp);
						}
					}
					mH264Data = null;
					mYuvData = null;
					mVideoEncoder.close();
					mVideoEncoder = null;
					mVideoFrameCache.gc();
					mVideoFrameCache = null;
					LogUtils.e("Mp4Builder", "handleMessage:DATA_END,video timeStamp:%d,writeTrack Ret:%d", mLastTimeStamp, ret);
				}

				if( mAudioEncoder != null ) {
					if( mAacData != null ) {
						int len = mAudioEncoder.flush(mAacData);
						mMp4Muxer.writeTrackSample(mAudioIndex, mAacData, len, false);
						ArrayPool.inst().release(mAacData);
						mAacData = null;
					}
					mAudioEncoder.close();
					mAudioEncoder = null;
				}

				// The file is closed only after both tracks have been flushed.
				mMp4Muxer.closeFile();
				mMp4Muxer.close();
				mMp4Muxer = null;

				mYuvConverter.release();
				mYuvConverter = null;

				if( mOnFinishListener != null ) {
					// Called on the handler thread after the file is complete.
					mOnFinishListener.onFinish(Mp4Builder.this, mMp4FileName);
					mOnFinishListener = null;
				}

				// After this no later message is handled, so the builder cannot be used again.
				mHandlerThread.quit();
				break;
			}

		}
	}
}
