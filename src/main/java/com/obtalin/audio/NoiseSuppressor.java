package com.obtalin.audio;

import com.utils.LogUtils;

public class NoiseSuppressor {
	private static int sGeneration = 0;
	private final int mGeneration;

	public NoiseSuppressor(int samplerate, int channels){
		int ret;
		synchronized (NoiseSuppressor.class) {
			mGeneration = ++sGeneration;
			ret = create(samplerate, channels);
		}
		LogUtils.d("NoiseSuppressor", "create => " +ret);
	}
	
	/**
	 * Frees the native state when this object is collected, unless a newer
	 * instance has since taken over the shared native state.
	 */
	@Override
	protected void finalize() throws Throwable {
		synchronized (NoiseSuppressor.class) {
			if (mGeneration == sGeneration) {
				close();
			}
		}
		super.finalize();
	}
	public native int create(int samplerate, int channels);
	public native int close();
	public native int setParam(int paramId, int value);
	public native int processShort(byte[] inBuf, byte[] outBuf, int len);
	
    static{
    	System.loadLibrary("auraj");
    }
}
