/*
 * Java front for a native MP4 muxer loaded from the "viraj" library, where every operation except
 * writeAudio and the constructor is native. The constructor creates the native muxer, then creates
 * a new file when recording or opens an existing one, and records whether that succeeded.
 */
package com.obtalin.video;

import com.obtalin.manager.ArrayPool;
import com.obtalin.util.Util;

public class Mp4Muxer {

	static {
		System.loadLibrary("viraj");
	}

	private long context;
	private boolean mIsValid;

	public Mp4Muxer(String filePath, boolean isRecording) {
		mIsValid = false;

		// An empty path skips native setup and leaves the muxer invalid.
		if (!Util.isEmptyStr(filePath)) {
			create();
			byte[] byteArrFileName = filePath.getBytes();
			// One byte longer than the path so a trailing zero can end it, e.g. "a.mp4" uses a
			// 6-byte buffer; the bytes use the platform's default charset.
			byte[] byteArrFileName2 = ArrayPool.inst().create(byteArrFileName.length + 1);
			System.arraycopy(byteArrFileName, 0, byteArrFileName2, 0, byteArrFileName.length);
			byteArrFileName2[byteArrFileName.length] = 0;
			int ret = isRecording ? createFileHandler(byteArrFileName2) : openFileHandler(byteArrFileName2);
			ArrayPool.inst().release(byteArrFileName2);
			// Any negative result from the file call marks the muxer invalid.
			mIsValid = (ret >= 0);
		}
	}

	public boolean isValid() {
		return mIsValid;
	}

	public int writeAudio(int trackIndex, byte[] sample, int length, boolean bDelHeader) {
		int ret;
		// Strips the first 7 bytes before writing, e.g. 207 bytes in gives 200 written; both
		// branches write the sample as a sync sample.
		if( bDelHeader ) {
			// skip the 7-byte header
			int len = length - 7;
			byte[] aacData = ArrayPool.inst().create(len);
			System.arraycopy(sample, 7, aacData, 0, len);
			ret = writeTrackSample(trackIndex, aacData, len, true);
			ArrayPool.inst().release(aacData);
		}else {
			ret = writeTrackSample(trackIndex, sample, length, true);
		}

		return ret;
	}

	public native int addAudioSpecificConfig(int trackIndex, byte[] buf);
	public native int addAudioTrack(int sampleRate, int channels);
	public native int addVideoH264PictureParameterSet(int trackIndex, byte[] buf);
	public native int addVideoH264SequenceParameterSet(int trackIndex, byte[] buf);
	public native int addVideoTrack(int fps, int width, int height);
	public native int closeFile();
	public native int close();
	public native int create();
	public native int createFileHandler(byte[] byteArrFileName);
	public native int openFileHandler(byte[] byteArrFileName);
	public native int writeTrackSample(int trackIndex, byte[] sample, int length, boolean isSyncSample);
	public native int writeTrackSampleWithTimestamp(int trackIndex, byte[] sample, int length, boolean isSyncSample, int timestamp);
}
