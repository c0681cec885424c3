/*
 * Static JNI entry points into the native improto library, loaded when the class initialises.
 */
package com.obtalin.im;

public class IMProto {
	static {
		System.loadLibrary("improto");
	}
		
	public static native void start(ImInvokeListener listener);
	public static native void process(String cmd);
	public static native void stop();
	
	public static native String version();
}
