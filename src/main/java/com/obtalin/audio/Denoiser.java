/*
 * Native noise suppressor in libauraj that works on a stream. Samples go in through offer,
 * processed samples come out through receive, and available reports how many are waiting.
 */
package com.obtalin.audio;

public class Denoiser {
	public static final int RTC_MODE = 0;

	/**
	 * Native handle set by create and freed by close, which finalize also calls.
	 */
	private long context;

	public Denoiser(int samplerate, int channels) {
		create(samplerate, channels);
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public native int create(int samplerate, int channels);

	public native int close();

	public native int offer(float[] input, int length);

	public native int receive(float[] output, int maxLength);

	public native int available();

	public native int setOption(int option, float value);

	public native int flush();

	static {
		System.loadLibrary("auraj");
	}
}
