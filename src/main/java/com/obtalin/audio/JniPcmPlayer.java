/*
 * Static bindings to the engine library's PCM player: create, push bytes, stop.
 */
package com.obtalin.audio;

public class JniPcmPlayer {
	static {
		System.loadLibrary("engine");
	}

	public static native void createPlayer();

	public static native void push(byte[] data, int size);

	public static native void stop();
}
