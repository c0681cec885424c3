/*
 * Native limiter over float samples; AudioToolbox.floats2bytes runs process in place before
 * converting to 16-bit. context holds the native handle that close frees.
 */
package com.obtalin.audio;

public class Limiter {
	private long context;

	public Limiter(int samplerate, int channels) {
		create(samplerate, channels);
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public native int create(int samplerate, int channels);

	public native int close();

	public native float getOption(int option);

	public native int setOption(int option, float value);

	public native int process(float[] input, float[] output, int numFrames);

	static {
		System.loadLibrary("auraj");
	}
}
