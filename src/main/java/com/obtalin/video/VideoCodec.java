/*
 * Plays the video track of a file onto a Surface on a background thread, using MediaExtractor for
 * samples and MediaCodec for decoding. The thread feeds at most one sample to the decoder per
 * pass, takes at most one decoded frame, and holds that frame until its presentation time matches
 * the elapsed wall-clock time before rendering it. Pausing freezes both feeding and rendering, and
 * resuming shifts the clock by the paused span so playback continues where it stopped. Playback
 * ends at end of stream or when the thread stops, after which decoder and extractor are released.
 */
package com.obtalin.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.utils.BaseThread;
import com.utils.LogUtils;

import java.nio.ByteBuffer;

public class VideoCodec {
	public static final String TAG = "VideoCodec";
	/**
	 * A zero timeout makes both dequeue calls return immediately, so the loop polls instead of
	 * blocking.
	 */
	public static final int TIMEOUT = 0;
	public static final int ONE_SECOND_IN_MILLIS = 1000;

	private VideoPlayerThread mVideoPlayerThread = null;

	public VideoCodec(String file_name, Surface surface) {
		mVideoPlayerThread = new VideoPlayerThread(file_name, surface);
	}

	public void start() {
		// stop() drops the thread, so after stop this does nothing and a new VideoCodec is needed
		// to play again.
		if( mVideoPlayerThread != null && !mVideoPlayerThread.isRunning() ) {
			mVideoPlayerThread.start();
		}
	}

	public void stop() {
		if( mVideoPlayerThread != null ) {
			mVideoPlayerThread.over();
		}
		mVideoPlayerThread = null;
	}

	public void pause() {
		if( mVideoPlayerThread != null ) {
			mVideoPlayerThread.setPause(true);
		}
	}

	public void resume() {
		if( mVideoPlayerThread != null ) {
			mVideoPlayerThread.setPause(false);
		}
	}

	private class VideoPlayerThread extends BaseThread {

		private String fileName = "";
		private Surface surface;
		/**
		 * Wall-clock milliseconds matching presentation time zero; moved forward on every resume.
		 */
		private long startMs = 0;
		private volatile boolean bPause = false;
		private long pauseBeginMs = 0;
		private int pauseTimeSpan = 0;

		private MediaExtractor extractor;
		private MediaCodec mVideoDecoder;

		public VideoPlayerThread( String file_name, Surface surface ) {
			fileName = file_name;
			this.surface = surface;
		}

		public void setPause(boolean b) {
			// Only a real change of state is handled, so repeated calls do not restart or
			// double-count a pause. E.g. a 2000 ms pause makes a frame due at 5 s render once 7 s
			// have passed since playback began.
			if(bPause != b ) {
				bPause = b;
				if( bPause ) {
					pauseBeginMs = System.currentTimeMillis();
				}else {
					int span = (int)(System.currentTimeMillis() - pauseBeginMs);
					pauseTimeSpan += span;
					pauseBeginMs = System.currentTimeMillis();
					// shift the playback clock by this pause only
					startMs = startMs + span;
					LogUtils.d(TAG, "pauseTimeSpan => " + pauseTimeSpan);
				}
			}
		}

		@Override
		public void run2() {
			extractor = new MediaExtractor();

			try {
				extractor.setDataSource(fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only the first track with a video MIME type is used; the loop stops after trying it.
			for (int i = 0; i < extractor.getTrackCount(); ++i) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if(!mime.startsWith("video/") ) {
					continue;
				}
				extractor.selectTrack(i);
				try {
					mVideoDecoder = MediaCodec.createDecoderByType(mime);
				}catch(Exception e) {
					e.printStackTrace();
				}

				try {
					// If configure fails, the decoder is released and left null, so playback is
					// skipped below.
					mVideoDecoder.configure(format, surface, null, 0);
				}catch(Exception e) {
					e.printStackTrace();
					if (mVideoDecoder != null) {
						mVideoDecoder.release();
					}
					mVideoDecoder = null;
				}

				break;
			}

			// Null when the file has no video track or decoder creation or configuration failed.
			if (mVideoDecoder == null) {
				LogUtils.e(TAG, "Video Decoder fail to be created!");
				extractor.release();
			} else {
				mVideoDecoder.start();
				// Buffer arrays obtained once; the output array is fetched again when the codec
				// reports INFO_OUTPUT_BUFFERS_CHANGED.
				ByteBuffer[] inputBuffers = mVideoDecoder.getInputBuffers();
				ByteBuffer[] outputBuffers = mVideoDecoder.getOutputBuffers();
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				boolean isEOS = false;

				// The clock starts before the first frame is decoded, so early frames are rendered
				// as soon as they are ready.
				startMs = System.currentTimeMillis();

				while (!Thread.interrupted() && isRunning()) {

					if (!isEOS) {
						int inIndex = mVideoDecoder.dequeueInputBuffer(TIMEOUT);
						if (inIndex >= 0) {
							ByteBuffer buffer = inputBuffers[inIndex];
							int sampleSize = extractor.readSampleData(buffer, 0);

							// A negative size means the extractor has no more samples; the
							// end-of-stream flag is queued once and input feeding then stops.
							if (sampleSize < 0) {
								LogUtils.d(TAG, "Video InputBuffer BUFFER_FLAG_END_OF_STREAM");
								mVideoDecoder.queueInputBuffer(inIndex, 0, 0, 0,
										MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								isEOS = true;
							} else {
								// Presentation time comes straight from the extractor in
								// microseconds.
								mVideoDecoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
								extractor.advance();
							}
						}
					}

					LogUtils.d(TAG, "dequeueOutputBuffer");
					int outIndex = mVideoDecoder.dequeueOutputBuffer(info, TIMEOUT);
					switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							LogUtils.d(TAG, "Video INFO_OUTPUT_BUFFERS_CHANGED");
							outputBuffers = mVideoDecoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							LogUtils.d(TAG, "Video new format " +
									mVideoDecoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							LogUtils.d(TAG, "Video dequeueOutputBuffer timed out!");
							break;
						default:
							ByteBuffer buffer = outputBuffers[outIndex];
							LogUtils.v(TAG, "Video --- output buffer: " + buffer);

							// wait until the frame's presentation time is reached
							while( isRunning() && (bPause || info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) ) {
								try {
									SystemClock.sleep(10);
								}catch(Exception e) {
									e.printStackTrace();
									break;
								}
							}

							// Passing true renders the frame to the Surface while releasing it.
							mVideoDecoder.releaseOutputBuffer(outIndex, true);
							break;
					}

					// All decoded frames have been rendered, we can stop
					// playing now
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						LogUtils.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						break;
					}

					// While paused no new input is fed, so the decoder pipeline stays where it
					// stopped.
					while( bPause && isRunning() ) {
						try {
							SystemClock.sleep(10);
						}catch(Exception e) {
							e.printStackTrace();
							break;
						}
					}
				}

				// Reached on end of stream, interruption or the thread stopping, and releases
				// everything the loop used.
				mVideoDecoder.stop();
				mVideoDecoder.release();
				extractor.release();
			}
		}

		private void idle(long timeUs) {
			while( bPause || timeUs / 1000 > System.currentTimeMillis() - startMs ) {
				try {
					SystemClock.sleep(10);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
