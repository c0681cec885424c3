/*
 * Ten-band native equalizer in libauraj. The band constants are the band indexes for
 * setBandGainParam. processShort filters 16-bit PCM held in byte arrays, with inputBytes counting
 * bytes.
 */
package com.obtalin.audio;

public class Equalizer {

	public static final int F31HZ = 0;
	public static final int F62HZ = 1;
	public static final int F125HZ = 2;
	public static final int F250HZ = 3;
	public static final int F500HZ = 4;
	public static final int F1000HZ = 5;
	public static final int F2000HZ = 6;
	public static final int F4000HZ = 7;
	public static final int F8000HZ = 8;
	public static final int F12000HZ = 9;

	/**
	 * Native instance handle set by create; finalize calls close when the object is collected.
	 */
	private long context;

	public Equalizer(int samplerate, int channels) {
		create(samplerate, channels);
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public native int create(int samplerate, int channels);

	public native int close();

	public native int getBandsNumber();

	public native int setBandGainParam(int band, float gainDb);

	public native int setPreAmplify(float gainDb);

	public native int processShort(byte[] input, byte[] output, int inputBytes);

	static {
		System.loadLibrary("auraj");
	}
}
