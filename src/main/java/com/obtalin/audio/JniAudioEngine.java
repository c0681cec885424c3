/*
 * Static bindings to the native engine library: create, push byte buffers, close.
 */
package com.obtalin.audio;

public class JniAudioEngine {
	static {
		System.loadLibrary("engine");
	}

	public static native void create();

	public static native void close();

	public static native void push(byte[] data, int size);
}
