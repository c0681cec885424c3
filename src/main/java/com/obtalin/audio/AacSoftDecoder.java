/*
 * Wraps a native AAC decoder held by an opaque handle: each method forwards to the native call
 * while the handle is nonzero and otherwise returns a default such as one channel, 44100 Hz or
 * zero bytes decoded.
 */
package com.obtalin.audio;

public class AacSoftDecoder {
	private long nativeHandle;
	
	static {
		System.loadLibrary("aacdecoder");
	}
	
	public AacSoftDecoder() {
		nativeHandle = create();
	}
	
	public int getChannelCount() {
		if (nativeHandle != 0) {
			return getChannel(nativeHandle);
		}
		return 1;
	}
	
	public int getSampleRate() {
		if (nativeHandle != 0) {
			return getSamplerate(nativeHandle);
		}
		return 44100;
	}
	
	public int decodeFrame(byte[] input, int inputOffset, byte[] ouput) {
		if (nativeHandle != 0) {
			return decode(nativeHandle, input, inputOffset, ouput);
		}
		return 0;
	}
	
	public void release() {
		if (nativeHandle != 0) {
			close(nativeHandle);
			// Zeroing the handle makes later calls, including a second release, fall back to
			// defaults instead of reaching the closed decoder.
			nativeHandle = 0;
		}
	}
	
	private static native long create();
	private static native void close(long handle);
	private static native int getChannel(long handle);
	private static native int getSamplerate(long handle);
	private static native int decode(long handle, byte[] input, int inputOffset, byte[] output);
}
