package com.obtalin.audio;

import com.utils.LogUtils;

public class NoiseSuppressor {
	public NoiseSuppressor(int samplerate, int channels){
		int ret = create(samplerate, channels);
		LogUtils.d("NoiseSuppressor", "create => " +ret);
	}
	
	/**
	 * Frees the native state when this object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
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
