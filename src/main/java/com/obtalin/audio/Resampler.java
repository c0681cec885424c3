/*
 * Wraps a native sample-rate converter from the auraj library with offer, available and receive;
 * having no finalize, its close runs only when a caller invokes it.
 */
package com.obtalin.audio;

public class Resampler {
	static
    {
    	System.loadLibrary("auraj");
    }
	
	public Resampler(int inputSamplerate, int outputSamplerate, int channels)
	{
		create(inputSamplerate, outputSamplerate, channels);
	}
	
	public native int create(int inputSamplerate, int outputSamplerate, int channels);
	public native int close();
	public native int offer(float[] input, int count);
	public native int receive(float[] output, int count);
	public native int available();
	
	private long context;
}
